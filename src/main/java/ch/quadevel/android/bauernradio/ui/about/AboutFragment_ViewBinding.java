/*
 * Binds the about screen for ButterKnife: the constructor fills the fragment's aboutTV field and
 * routes menu button clicks to menuBtnClicked, and unbind undoes both.
 */
package ch.quadevel.android.bauernradio.ui.about;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ch.quadevel.android.bauernradio.R;

public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment target;

  /**
   * Kept only so that unbind can detach the click listener.
   */
  private View menuBtnView;

  public AboutFragment_ViewBinding(final AboutFragment target, View source) {
    this.target = target;

    target.aboutTV = Utils.findRequiredViewAsType(source, R.id.text_about, "field 'aboutTV'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_menu, "method 'menuBtnClicked'");
    menuBtnView = view;
    // The debouncing listener ignores repeat clicks arriving in quick succession, so one tap leads
    // to one menuBtnClicked call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.menuBtnClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AboutFragment target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.aboutTV = null;

    menuBtnView.setOnClickListener(null);
    menuBtnView = null;
  }
}
