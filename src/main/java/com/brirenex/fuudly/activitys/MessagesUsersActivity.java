/*
 * Lists the user's conversations. The activity adds the list fragment only on first creation,
 * since a recreated activity gets its fragment back from the fragment manager. The fragment plugs
 * into LoadingListFragment by supplying the adapter, the request, the item count and its layout.
 */
package com.brirenex.fuudly.activitys;

import android.os.Bundle;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.fragments.LoadingListFragment;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.ConversationAdapter;
import com.brirenex.fuudly.objects.ConversationElement;

import java.util.ArrayList;

public class MessagesUsersActivity extends SuperActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);

		if(savedInstanceState == null){
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	/**
	 * Fragment listing the user's conversations.
	 */
	public static class PlaceholderFragment extends LoadingListFragment<ConversationElement, ConversationAdapter>{

		public PlaceholderFragment(){}

		@Override
		public void onActivityCreated(Bundle savedInstanceState){
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		protected ConversationAdapter getAdapt(ArrayList<ConversationElement> s){
			return new ConversationAdapter(s);
		}

		/**
		 * Ignores index, start, items and params, so every call builds the same conversations
		 * request.
		 */
		@Override
		protected BaseDo listAPI(int index, String start, String items, String... params){
			return API.getConversations();
		}

		@Override
		public int ITEMS_N(){
			return Integer.MAX_VALUE;
		}

		@Override
		protected int getFragmentID(){
			return R.layout.fragment_users_messages;
		}

	}
}
