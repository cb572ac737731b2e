/*
 * Shows a fixed about text: onCreateView inflates the layout, binds its views through ButterKnife
 * and fills the text view, and onDestroyView releases that binding again, so the two calls stay
 * paired for each view the fragment creates.
 */
package ch.quadevel.android.bauernradio.ui.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import ch.quadevel.android.bauernradio.R;
import ch.quadevel.android.bauernradio.ui.main.MainActivity;

/**
 * Shows the about text. Views are bound by AboutFragment_ViewBinding.
 */
public class AboutFragment extends Fragment {

    /**
     * Set by the ButterKnife binding in onCreateView, so it may only be used between that call and
     * onDestroyView.
     */
    TextView aboutTV;
    private Unbinder unbinder;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // The returned Unbinder is the only handle onDestroyView has to release the binding made
        // here.
        unbinder = ButterKnife.bind(this, view);
        aboutTV.setText(R.string.about_text);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * The host activity must be MainActivity, or the cast throws.
     */
    void menuBtnClicked() {
        ((MainActivity) getActivity()).openDrawer();
    }
}
