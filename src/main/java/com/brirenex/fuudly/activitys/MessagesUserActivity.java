/*
 * Chat screen for one conversation. The activity hosts a ChatFragment, which gets either a full
 * conversation or just its id from the intent in onAttach, fetching the conversation by id when
 * needed. Once the conversation is known, onConversation wires the adapter, the send button and
 * the scroll-back loading. Messages live in one list, oldest first, shared with the adapter:
 * updateMessages appends messages newer than the last one, scrolling near the top prepends older
 * ones, and a push for the same conversation also calls updateMessages.
 */
package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.Push;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.ChatAdapter;
import com.brirenex.fuudly.objects.ConversationElement;
import com.brirenex.fuudly.objects.MessageElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MessagesUserActivity extends SuperActivity{
	
	public static final String CONVERSATION_ELEMENT = "conv_ele";
	public static final String CID = "cid";
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_messages_user);
		
		// On recreation the fragment manager restores the existing fragment, so adding again would
		// stack a second chat on top.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new ChatFragment()).commit();
		}
	}

	public static class ChatFragment extends Fragment implements Push.OnNewMessage{

		private ListView list;
		private ChatAdapter adapter;
		private List<MessageElement> messages = new ArrayList<MessageElement>();
		private EditText editText;
		private View btn_send;
		private ConversationElement conv;
		String cid;
		/**
		 * Lets only one older-messages request run at a time; it is cleared only when a non-empty
		 * page arrives.
		 */
		private boolean loading = false;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			View root = inflater.inflate(R.layout.fragment_messages_user,container, false);

			list = (ListView)root.findViewById(R.id.list_1); 
			btn_send = root.findViewById(R.id.send);
			editText = (EditText)root.findViewById(R.id.text);
			// Hides the soft keyboard on every focus change, whether the field gains or loses
			// focus.
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus){
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			});

			// onAttach has already filled conv and cid by now; the conversation is fetched only
			// when just its id was passed in.
			if(conv == null && cid != null){
				API.getConversations().put(CID, cid).vai(NetUtils.Origin.WEB_NO_CACHE,new NetUtils.RequestListener<ConversationElement[]>() {
					
					@Override
					public void onComplete(ConversationElement[] result){
						// Skips the result if a conversation was set in the meantime or none came
						// back, and uses only the first conversation returned.
						if(result != null && result.length > 0 && conv == null){
							conv = result[0];
							onConversation();
							updateMessages();
						}
					}
				});
			}else{
				onConversation();
				updateMessages();
			}
			
			// Push calls newMessage while this view exists; onDestroyView clears the listener
			// again.
			Push.setNotifyElementListener(this);
			
			return root;
		}
		
		@Override
		public void onDestroyView(){
			super.onDestroyView();
			Push.setNotifyElementListener(null);
		}
		
		@Override
		public void onStart(){
			super.onStart();
		}
		
		@Override
		public void onStop(){
			super.onStop();
		}
		
		private void onConversation(){
			// Also reached from a network callback, which may arrive after the fragment has been
			// detached.
			if(!isAdded())return;
			
			adapter = new ChatAdapter(conv.user, getActivity());
			// The adapter shares the messages list itself, so later additions appear after
			// notifyDataSetChanged.
			adapter.data = messages;

			getActivity().setTitle(conv.user.first_name + " " + conv.user.last_name);
			list.setAdapter(adapter);

			btn_send.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					final String text = editText.getText().toString();
					if(!text.equals("")){
						// Both controls stay disabled until the send completes, and are enabled
						// again on success or failure. updateMessages then pulls in the sent
						// message.
						editText.setEnabled(false);
						btn_send.setEnabled(false);

						API.sendMessage(conv.id, text).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
							
							@Override
							public void onComplete(Boolean result){
								
								if(result != null && result){
									editText.setText("");
								}else{
									Toast.makeText(Base.getContext(), "Errore durante l'invio del messaggio, riprovare", Toast.LENGTH_LONG).show();
								}
		
								editText.setEnabled(true);
								btn_send.setEnabled(true);
		
								updateMessages();
							}
						});
					}

				}
			});

			list.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState){}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){

					// Fires when one of the top five rows is visible, and is skipped while the
					// list is empty.
					if(firstVisibleItem < 5 && totalItemCount != 0 && !loading){
						loading = true;

						// Anchors on the oldest shown message with the flag set, where
						// updateMessages anchors on the newest with it cleared.
						API.getMessages(conv.id, messages.get(0).id, true).vai(NetUtils.Origin.WEB_NO_CACHE,new NetUtils.RequestListener<MessageElement[]>() {
							
							@Override
							public void onComplete(MessageElement[] result){
								if(result != null && result.length > 0){
									// Reversing the asList view reorders the array itself. Results
									// [m9,m8,m7] become [m7,m8,m9] and go before an existing m10.
									Collections.reverse(Arrays.asList(result));
									messages.addAll(0,Arrays.asList(result));
		
									adapter.notifyDataSetChanged();
		
									// The row that was first visible has moved down by the number
									// inserted: if it was 2 and 20 arrived, it is now 22.
									// Restoring it with its old top offset keeps the screen from
									// jumping.
									int position = list.getFirstVisiblePosition() + result.length;
		
									View v = list.getChildAt(0);
									int top = (v == null) ? 0 : v.getTop();
		
									adapter.notifyDataSetChanged();
		
									list.setSelectionFromTop(position, top);
									loading = false;
								}
							}
						});

					}
				}
			});
		}

		public void updateMessages(){
			// No fetch is made until the conversation has an id.
			if(conv.id == null)return;

			final String last;
			// With no messages yet, a null anchor asks for the latest messages instead of those
			// after a given one.
			if(messages.isEmpty()){
				last = null;
			}else{
				last = messages.get(messages.size()-1).id;
			}

			API.getMessages(conv.id, last, false).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<MessageElement[]>() {
				
				@Override
				public void onComplete(MessageElement[] result){

					
					if(result != null && result.length > 0){
						List<MessageElement> l = Arrays.asList(result);
						Collections.reverse(l);
						// the first entry is the message already shown as last
						if(last !=null)l = l.subList(1, l.size());
						messages.addAll(l);
					}
					if(adapter!=null){
						adapter.notifyDataSetChanged();
						
						// The smooth scroll is started, then setSelection jumps straight to the
						// newest message.
						list.smoothScrollToPosition(adapter.getCount() - 1);
						list.setSelection(adapter.getCount() - 1);
					}
					
				}
			});
		}

		@Override
		public void onAttach(Activity activity){
			super.onAttach(activity);
			// onAttach runs before onCreateView, so both values are ready when the view decides
			// whether to fetch.
			conv = (ConversationElement)activity.getIntent().getSerializableExtra(CONVERSATION_ELEMENT);
			cid = activity.getIntent().getStringExtra(CID);
		}

		@Override
		public boolean newMessage(MessageElement message){

			// Only pushes for this conversation trigger a refresh; returning false leaves other
			// pushes, and those arriving before the conversation has loaded, to be handled elsewhere.
			if(conv != null && message.cid.equals(conv.id)){
				updateMessages();
				return true;
			}else{
				return false;
			}

		}

	}
}
