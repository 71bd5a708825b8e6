/*
 * A base model object identified by a string id, which can be built directly, from a JSONObject or
 * from SharedPreferences. It also supplies the row layout, view holder and binding that
 * ElementAdapter uses to display it. Subclasses can extend needed() to add JSON keys; these are
 * only checked for presence, and only when Cavagrande.mLog is on.
 */
package com.brirenex.cavagrande.objects;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.L;
import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.adapters.ElementAdapter;
import com.brirenex.cavagrande.utils.J;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Element implements Serializable {
	
	public static final String ID = "id";
	
	public String id;

	public Element(String id){
		this.id = id;
	}

	public Element(){}
	/*
	 * static methods
	 */
	public static Element[] getElems(JSONArray array) throws JSONException{
		Element[] elems = new Element[array.length()];

		for(int i = 0; i < array.length();i++){
			elems[i] = new Element(array.getJSONObject(i));
		}

		return elems;
	}

	/**
	 * Missing keys are only logged, never rejected.
	 */
	protected String[] needed(){
		return new String[]{ID};
	}
	public Element(JSONObject o) throws JSONException {
		// A missing id key leaves id null rather than throwing.
		id = J.getString(o, ID, null);

		if(Cavagrande.mLog){
			for (String string : needed()) {
				if(!o.has(string))
					L.e("JSON with missing '"+string+"'");
			}
		}
	}

	public Element(SharedPreferences preferences){
		// A missing id key reads as "0".
		this.id = preferences.getString(ID, "0");
	}

	public static JSONObject baseJSON(){
		JSONObject o = new JSONObject();
		try {
			o.put(ID, "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	//Views methods
	public int getLayout(int position){
		return R.layout.layout_element;
	}

	public Object getViewHolder(View root, int position){
		ViewHolder vh = new ViewHolder();
		vh.generic_txt = (TextView) root.findViewById(R.id.generic_txt);
		vh.root = root;
		return vh;
	}

	public void setView(ElementAdapter<?> adapter, Object holder, int position){
		((ViewHolder)holder).generic_txt.setText(""+id);
	}

	public static class ViewHolder{
		public TextView generic_txt;
		public View root;
	}

	/**
	 * The match is case-sensitive. Element does not override toString, so for a plain Element the
	 * search runs against Object's class-name-and-hash text.
	 */
	public boolean filterMatch(CharSequence search){
		return (this.toString()).contains(search);
	}
}
