package com.brirenex.fuudly.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.StreamElement;

/**
 * Menu of the current user's own stream item (post, photo or video), opened from the item's menu
 * button. Its one entry deletes the item after a confirmation.
 */
public class MenuStreamElement {

    public static void show(final View anchor, final StreamElement element) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenuInflater().inflate(R.menu.my_stream_item, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.delete) {
                    confirmDelete(anchor, element);
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    private static void confirmDelete(View anchor, final StreamElement element) {
        new AlertDialog.Builder(anchor.getContext())
                .setTitle("Eliminare il contenuto?")
                .setMessage("Questa operazione è irreversibile!")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        API.deleteStreamElement(element).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                            @Override
                            public void onComplete(Boolean result) {
                                if (result != null && result) {
                                    // Every open list and viewer reloads, so the item disappears
                                    // wherever it is shown.
                                    API.reloadLists();
                                } else {
                                    Toast.makeText(Base.getContext(), R.string.kErrorContent, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("No", null)
                .create().show();
    }
}
