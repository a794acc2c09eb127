/*
 * Serves two roles picked by constructor: a menu-presenter listener that relays a
 * ToolbarActionBarHost menu's open and close events to its window callback, and a runner that
 * executes a task inline or posts it to a main-looper Handler. Both roles share menuClosing as a
 * reentrancy flag, and each method casts target to the type its role needs, so calling the other
 * role's method throws ClassCastException.
 */
package app.tasks2;

import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import menu.MenuPresenterListener;
import menu.PanelMenu;
import menu.SubmenuPopup;

import widget.OverflowPresenter;

public final class PanelCallback implements MenuPresenterListener {
  public boolean menuClosing;
  public final Object target;

  // Forwards the toolbar menu's open and close events to the window callback.
  public PanelCallback(ToolbarActionBarHost owner) {
    this.target = owner;
  }

  public PanelCallback(BottomSheetBehavior target, boolean menuClosing) {
    this.target = target;
    this.menuClosing = menuClosing;
  }

  public PanelCallback() {
    this.target = new Handler(Looper.getMainLooper(), new com.bumptech.glide.load.engine.h0_2(0));
  }

  public PanelCallback(Object object, boolean b) {
    this.menuClosing = b;
    this.target = object;
  }

  @Override
  public final void onCloseMenu(PanelMenu menu, boolean allMenusAreClosing) {
    // A close arriving while this one is still running returns at once, so the overflow teardown
    // runs only once per outer close.
    if (this.menuClosing) {
      return;
    }
    this.menuClosing = true; // circuit breaker
    ToolbarActionBarHost owner = (ToolbarActionBarHost) target;

    // Close the overflow menu and any submenu popup that is still showing
    ActionMenuView avm = owner.decorToolbar.toolbar.a_2;
    if (avm != null) {
      OverflowPresenter modalPopup = avm.B;
      if (modalPopup != null) {
        modalPopup.hideOverflow();
        SubmenuPopup subModalPopup = modalPopup.actionButtonPopup;
        if (subModalPopup != null && subModalPopup.isShowing()) {
          subModalPopup.popup.dismiss();
        }
      }
    }

    Window.Callback cb = owner.windowCallback;
    cb.onPanelClosed(108, menu);
    this.menuClosing = false;
  }

  @Override
  public final boolean onOpenMenu(PanelMenu menu) {
    ToolbarActionBarHost owner = (ToolbarActionBarHost) target;
    Window.Callback cb = owner.windowCallback;
    cb.onMenuOpened(108, menu);
    return true;
  }

  public final synchronized void runOrPost(com.bumptech.glide.load.engine.e0_2 runnable, boolean onDisplayThread) {
    // Posts with message code 1 when a task is already running inline or the caller asks for
    // posting; otherwise runs e() with the flag set, so nested calls made during e() are queued
    // instead of recursing.
    if (menuClosing || onDisplayThread) {
      Handler handler = (Handler) this.target;
      handler.obtainMessage(1, runnable).sendToTarget();
    } else {
      menuClosing = true;
      runnable.e();
      menuClosing = false;
    }
  }
}
