/*
 * Shows a single web page whose URL is passed in through the fragment's arguments. newInstance
 * stores the URL, and onCreateView reads it back and loads it, so a fragment the system recreates
 * still knows its page.
 */
package ch.quadevel.android.bauernradio.ui.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import ch.quadevel.android.bauernradio.R;

/**
 * Shows one web page. Its menu button calls MainActivity.openMenu through android:onClick.
 */
public class WebFragment extends Fragment {

    /**
     * The one key shared by newInstance and onCreateView.
     */
    private static final String ARG_URL = "url";

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        WebView webView = view.findViewById(R.id.web_view);
        // The fragment must be created through newInstance; without arguments, getArguments
        // returns null here.
        webView.loadUrl(getArguments().getString(ARG_URL));
        return view;
    }
}
