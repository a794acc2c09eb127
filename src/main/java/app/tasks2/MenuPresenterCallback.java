/*
 * Relays toolbar menu events to the host's window callback: item selections are left unhandled by
 * returning false, and togglePanel reports the panel closed when the toolbar's p() is true,
 * otherwise tries to report it opened.
 */
package app.tasks2;

import android.view.MenuItem;
import android.view.Window;

import menu.MenuStateCallback;
import menu.PanelMenu;

import widget.ToolbarMenuListener;

public final class MenuPresenterCallback implements ToolbarMenuListener, MenuStateCallback {
  public final ToolbarActionBarHost owner;

  public MenuPresenterCallback(ToolbarActionBarHost owner) {
    this.owner = owner;
  }

  @Override
  public final boolean onMenuItemSelected(PanelMenu menu, MenuItem item) {
    return false;
  }

  @Override
  public final void togglePanel(PanelMenu menu) {
    ToolbarActionBarHost owner = this.owner;
    boolean isOverflowMenuShowing = owner.decorToolbar.toolbar.p();
    Window.Callback cb = owner.windowCallback;
    if (isOverflowMenuShowing) {
      cb.onPanelClosed(108, menu);
    } else if (cb.onPreparePanel(0, null, menu)) {
      cb.onMenuOpened(108, menu);
    }
  }
}
