/*
 * Shows one radio button per TabElement and swaps child fragments inside a content frame as
 * buttons are clicked. onCreate restores the tab array and the selected tab from the saved bundle.
 * onCreateView re-binds each tab to any child fragment found under its name tag, hides the
 * unselected ones, builds the buttons and replays the selection through onClick. onClick hides the
 * current tab's fragment, then shows the target's existing fragment or creates one through its
 * public no-argument constructor. When there is no saved state, setTabs must be called before the
 * view is created, because onCreateView iterates tabs.
 */
package com.brirenex.cavagrande.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.objects.TabElement;
import com.brirenex.cavagrande.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class TabHostFragment extends BaseFragment implements View.OnClickListener {
	private static final String SELECTED_TAB = "selected";
	private static final String TABS = "tabs";
	private TabElement[] tabs;
	/**
	 * After a restore this is a separate unparcelled copy rather than one of the tabs entries,
	 * which is why onCreateView matches the selection by name.
	 */
	private TabElement selected_tab;
	private RadioGroup radioGroup;
	
	public void setTabs(TabElement[] tabs){
		this.tabs = tabs;
	}
	
	public Fragment getSelectedTab(){
		if(selected_tab == null) return null;
		return selected_tab.instantiated;
	}
	@Override
	protected int getFragmentID() {
		return R.layout.fragment_tab_host;
	}
	
	/**
	 * The button is inflated with attachToRoot false, so the caller decides when to add it to
	 * radioGroup.
	 */
	public RadioButton getRadio(int i){
		RadioButton radio = (RadioButton) app.getLayoutInflater().inflate(R.layout.radio_button_element, radioGroup, false);
		radio.setText(tabs[i].name);
		return radio;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		root = (ViewGroup) inflater.inflate(getFragmentID(), container, false);
		radioGroup = (RadioGroup) root.findViewById(R.id.radioGroup);
		
		// This is non-null after a state restore, or when the view is rebuilt after an earlier
		// selection; on a first creation it is null and this block is skipped.
		if(selected_tab != null){
			//re-attach fragment but keep them hidden
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			for (TabElement tab : tabs) {
				// The instantiated field is not written to the parcel, so the child fragment is
				// looked up again by the tag onClick used when adding it.
				tab.instantiated = fm.findFragmentByTag(tab.name);
				if(tab != selected_tab){
					if(tab.instantiated != null)
						ft.hide(tab.instantiated);
				}
			}
			ft.commit();
		}
		
		// The first button becomes the fallback selection when nothing matches a stored tab.
		RadioButton defaultSelection = null;
		int i = 0;
		for (TabElement tab : tabs) {
			RadioButton radio = getRadio(i++);
			if(defaultSelection == null) defaultSelection = radio;
			radio.setTag(tab);
			// Every inflated button carries the same layout ID, so each gets a fresh one that
			// RadioGroup.check can target.
			radio.setId(Utils.generateViewId());
			radio.setOnClickListener(this);
			if(selected_tab != null && tab.name.equals(selected_tab.name)){ //select it
				radio.setChecked(true);
				onClick(radio);
			}
			// The parent check stops a button that already has a parent from being added a second
			// time, which would throw.
			if(radio.getParent() == null)
				radioGroup.addView(radio);
		}
		
		// With an empty tabs array, defaultSelection stays null and nothing is selected.
		if(selected_tab == null && defaultSelection != null){ //select default
			radioGroup.check(defaultSelection.getId());
			onClick(defaultSelection);
		}
			
		return root;
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// This reads TABS without a null check, but onSaveInstanceState only writes it when tabs
		// was non-null.
		if(savedInstance != null){ //there is a state to restore
			Parcelable[] array = savedInstance.getParcelableArray(TABS);
			tabs = new TabElement[array.length];
			for (int i = 0; i < array.length; i++) {
				tabs[i] = (TabElement) array[i];
			}
			selected_tab = (TabElement) savedInstance.getParcelable(SELECTED_TAB);
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(tabs != null)
			outState.putParcelableArray(TABS, tabs);
		outState.putParcelable(SELECTED_TAB, selected_tab);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		FragmentManager fm = getChildFragmentManager();
		// The tag was set to the TabElement in onCreateView.
		TabElement tab = (TabElement) v.getTag();
		FragmentTransaction ft = fm.beginTransaction();
		if(selected_tab != null && selected_tab.instantiated != null){
			ft.hide(selected_tab.instantiated);
		}
		// Reuses the fragment created by an earlier click, or the one re-found in onCreateView.
		if(tab.instantiated != null){ // already instantiated
			ft.show(tab.instantiated).commit();
			selected_tab = tab;
			tabSelected(selected_tab);
		} else { //need to instantiate the fragment
			// The tab becomes selected before construction is attempted.
			selected_tab = tab;
			Constructor<?> constructor = null;
			try {
				constructor = selected_tab.fragmentClass.getConstructor();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			
			try {
				Fragment intst = (Fragment) constructor.newInstance();
				selected_tab.instantiated = intst;
				intst.setArguments(selected_tab.args);
				// The tab name is used as the fragment tag so that findFragmentByTag can re-attach
				// it after recreation. The arguments are set before the add.
				ft.add(R.id.content_frame1, intst, tab.name).commit();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			tabSelected(selected_tab);
		}
		
	}
	
	/**
	 * A hook that runs after every selection; it is empty here.
	 */
	protected void tabSelected(TabElement tab){
		
	}
}
