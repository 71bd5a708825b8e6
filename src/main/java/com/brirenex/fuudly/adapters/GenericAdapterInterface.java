/*
 * Declares the calls an adapter must offer to drop a GenericObject, refresh its views and expose a
 * parent view.
 */
package com.brirenex.fuudly.adapters;

import android.view.View;

import com.brirenex.fuudly.objects.GenericObject;

public interface GenericAdapterInterface {
    void remove(GenericObject obj);

    void notifyDataSetChanged();

    View getViewParent();
}
