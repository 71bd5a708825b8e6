/*
 * Describes one tab: its label, the Fragment class to create and the arguments to give it.
 * Parcelable support lets TabHostFragment save and restore its tabs. The live fragment in
 * instantiated is not parcelled, so a restored tab starts with it null until it is looked up
 * again.
 */
package com.brirenex.cavagrande.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import java.io.Serializable;

public class TabElement implements Parcelable, Serializable {

	/**
	 * The name is also used as the child fragment's tag and as the key for matching a restored
	 * selection.
	 */
	public String name;
	public Class<?> fragmentClass;
	public Fragment instantiated;
	public Bundle args;
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TabElement createFromParcel(Parcel in) {
			return new TabElement(in);
		}

		public TabElement[] newArray(int size) {
			return new TabElement[size];
		}
	};
	
	public TabElement(String name, Class<?> fragmentClass, Bundle args){
		this.name = name;
		this.fragmentClass = fragmentClass;
		this.args = args;
	}
	
	/**
	 * The read order here (name, class, bundle) must match the write order in writeToParcel.
	 */
	public TabElement(Parcel in){
		name = in.readString();
		fragmentClass = (Class<?>) in.readSerializable();
		args = in.readBundle();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeSerializable(fragmentClass);
		dest.writeBundle(args);
	}

}
