/*
 * Passes a user list to the generic adapter through a raw-type cast.
 */
package com.brirenex.fuudly.adapters;

import com.brirenex.fuudly.objects.UsersElement;

import java.util.List;

public class UsersAdapter extends GenericObjectAdapter {
    public UsersAdapter(List<UsersElement> l) {
        super((List) l);
    }
}
