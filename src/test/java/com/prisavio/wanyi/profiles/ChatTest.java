package com.prisavio.wanyi.profiles;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.prisavio.wanyi.R;
import com.prisavio.wanyi.activity.ChatActivity;
import com.prisavio.wanyi.activity.CheckUserActivity;
import com.prisavio.wanyi.utils.MD5;

import java.util.List;

import org.junit.Test;

/** Job 8: a text sent to a user shows in his conversation when he logs in. */
public class ChatTest extends ProfilesBase {

	/** Opens the chat with the poster of the nearby leisure row, from his profile. */
	private static ChatActivity chatWith(String[] user, String title, String name) throws Exception {
		CheckUserActivity check = OtherProfileTest.profileFromList(login(user), title, name);
		return opens(ChatActivity.class, clickForNext(check, R.id.tv_talk));
	}

	/** How many messages the chat server keeps for the user. */
	private static int kept(String[] user) throws Exception {
		String token = call("chat/login", "username", user[0], "password", MD5.MD5Hash("secret1"))
				.getString("token");
		return call("chat/messages", "username", user[0], "token", token).getJSONArray("messages")
				.length();
	}

	@Test
	public void theReceiverSeesTheTextInTheirConversation() throws Exception {
		String[] ann = user("Ann"), bob = user("Bob");
		post(ann, true, "Ann在等消息");
		post(bob, true, "Bob在等消息");
		ChatActivity chat = chatWith(ann, "Bob在等消息", "Bob");
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好 Bob");
		click(chat, R.id.btn_send);
		assertEquals(List.of("你好 Bob"), messages(chat));
		assertEquals("", text(chat, R.id.et_sendmessage));
		waitUntil(() -> {
			try {
				return kept(bob) == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		ChatActivity bobs = chatWith(bob, "Ann在等消息", "Ann");
		assertEquals(List.of("你好 Bob"), messages(bobs));
	}
}
