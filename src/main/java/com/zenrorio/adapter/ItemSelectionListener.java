/*
 * Toggles one item id in the adapter's shared expanded set on every click, then calls
 * notifyDataSetChanged so every visible row rebinds with the new state.
 */
package com.zenrorio.adapter;

import android.view.View;

public final class ItemSelectionListener implements View.OnClickListener {
  public final long itemId;
  public final CallLogAdapter adapter;

  public ItemSelectionListener(CallLogAdapter adapter, long itemId) {
    this.adapter = adapter;
    this.itemId = itemId;
  }

  @Override
  public final void onClick(View view) {
    if (adapter.expandedItemIds.contains(itemId)) {
      adapter.expandedItemIds.remove(itemId);
    } else {
      adapter.expandedItemIds.add(itemId);
    }

    adapter.notifyDataSetChanged();
  }
}
