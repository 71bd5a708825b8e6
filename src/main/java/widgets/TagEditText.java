/*
 * Shows a text field's separator-delimited words as tag chips: each tag is drawn into a bitmap
 * from a styled TextView and laid over its text with an ImageSpan. Typing fires onTextChanged,
 * which rebuilds the whole span layout through refreshTagList, except while the user is still
 * typing a tag or the rebuild itself changed the text. The shared manual flag stops that rebuild
 * from feeding back into itself. getTags parses the current text, and both refreshTagList and
 * addTag rebuild the text from it, which drops empty and repeated tags.
 */
package widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TagEditText extends EditText {

	/**
	 * Default delimiter, replaced by the tag_spacer attribute when it is present; getTags passes
	 * it to String.split, so it is read as a regular expression.
	 */
	String SEPARATOR = ",";
	/**
	 * Background resource for each chip; it stays 0 unless the tag_drawable attribute or
	 * setTagDrawable provides one.
	 */
	private int tag_res;
	/**
	 * True while this class rewrites its own text, so the resulting onTextChanged calls return
	 * early instead of recursing.
	 */
	boolean manual = false;

	public TagEditText(Context context) {
		super(context);
		init();
	}
	
	public TagEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before init so the first chips already use the configured drawable
		// and separator.
		setAttrs(attrs, context);
		init();
	}
	public TagEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttrs(attrs, context);
		init();
	}
	
	private void init(){
		refreshTagList();
	}
	
	private void setAttrs(AttributeSet attrs, Context c){
		// Reads only the TagEditText styleable, and the TypedArray must be recycled once every
		// index is read.
		TypedArray a = c.obtainStyledAttributes(attrs,
		        R.styleable.TagEditText);
		
		int N = a.getIndexCount();
		for (int i = 0; i < N; ++i)
		{
		    int attr = a.getIndex(i);
		    if (attr == R.styleable.TagEditText_tag_drawable){
		    	tag_res = a.getResourceId(attr, 0);
		    }
		    if (attr == R.styleable.TagEditText_tag_spacer){
		    	String text = a.getString(attr);
		    	if(text != null)
		    		SEPARATOR = text;
		    }
		}
		a.recycle();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
			
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		// The superclass constructor can call onTextChanged before this class's field initialisers
		// run, so SEPARATOR may still be null here.
		if(SEPARATOR == null)
			return;
		
		// A text ending in the separator is left alone so the user can start the next tag; an
		// empty text also returns here.
		if(text.length() == 0 || text.toString().endsWith(SEPARATOR))
			return;
	    // An edit that keeps the length, such as replacing one character with another, does not
	    // trigger a rebuild.
	    if (lengthAfter == lengthBefore || manual)
	    	return;
	    
	    manual = true;
    	refreshTagList();
	    manual = false;
	    
	}
	
	public void refreshTagList(){
		String previousText = getText().toString();
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		boolean firstEl = true;
		
		for (String tag : getTags()) {
			// Hash marks are stripped here because getTagTextView adds one back in front of the
			// label.
			tag = tag.replace("#", "");
			// For example, with tags "foo" and "bar" the builder holds "foo" with a span over
			// 0..3, then ",bar" with a span over 4..7, so the comma at 3 stays plain text.
			String newEl = ((firstEl) ? "" : SEPARATOR) + tag;
			ssb.append(newEl);
			// the image span skips the leading separator of every tag but the first
			ssb.setSpan(new ImageSpan(getContext(), convertViewToBitmap(getTagTextView(tag))), (ssb.length() - newEl.length()) + (firstEl? 0 : 1), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            firstEl = false;
		}
		
		manual = true;
		// Replacing the text fires onTextChanged, which the manual flag turns into a no-op.
		setTextKeepState(ssb);
		manual = false;
	}

	/**
	 * Builds the chip view: white "#tag" text at the field's own text size with 5dp padding on
	 * every side, over the tag_res background.
	 */
	public TextView getTagTextView(String tag){
		TextView contentView = new TextView(getContext());
		contentView.setText("#" + tag);
		contentView.setTextColor(Color.WHITE);
		int p = (int) Utils.convertDpToPixel(5, getContext());
		contentView.setPadding(p,p,p,p);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
		contentView.setBackgroundResource(tag_res);
		return contentView;
	}
	
	public void setTagDrawable(int res){
		tag_res = res;
	}
	
	/**
	 * Rewrites the text as every parsed tag followed by the separator, then the new tag. If the
	 * length changes, the resulting onTextChanged rebuilds the chips and drops a repeated tag.
	 */
	public void addTag(String newTag){
		List<String> tags = getTags();
		String tagstring = "";
		for (String tag : tags) {
			tagstring = tagstring + tag + SEPARATOR;
		}
		
		tagstring = tagstring + newTag;
		
		setText(tagstring);
	}
	
	/**
	 * Returns the text from the last separator onward, separator included, so "a,b,ca" yields
	 * ",ca"; with no separator the whole text is returned.
	 */
	public String getIncompleteTag(){
		String text = getText().toString();
		int lastIndexOf = text.lastIndexOf(SEPARATOR);
		lastIndexOf = (lastIndexOf==-1)? 0 : lastIndexOf;
		return text.substring(lastIndexOf, text.length());
	}
	
	public List<String> getTags(){
		List<String> tags = new ArrayList<String>();
		// Each piece is trimmed, and blank pieces and repeats are skipped, so "a, b,,a" yields [a,
		// b] in first-seen order.
		if(!getText().toString().equals("")){
			String[] raw_tags = getText().toString().split(SEPARATOR);
            for (String tag : raw_tags) {
            	tag = tag.trim();
                if(tags.contains(tag) || tag.equals(""))
                	continue;
                tags.add(tag);
            }
		}
		return tags;
	}
	
	/**
	 * Measures the view at its natural size without limits, lays it out one pixel wider, draws it,
	 * then returns a mutable ARGB copy of its drawing cache.
	 */
	public static Bitmap convertViewToBitmap( View view ){
	    int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	    view.measure(spec, spec);
	    view.layout(0, 0, view.getMeasuredWidth()+1, view.getMeasuredHeight() );
	    Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth() + 1, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    c.translate(-view.getScrollX(), -view.getScrollY());
	    view.draw(c);
	    view.setDrawingCacheEnabled(true);
	    Bitmap cacheBmp = view.getDrawingCache();
	    Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
	    // The copy made above stays valid after the cache is destroyed.
	    view.destroyDrawingCache();
	    return viewBmp;
	}
}
