/*
 * Loads a list of posts. getData posts paramList to the "Admin" endpoint, and postExecute turns
 * each "data" entry into a FriendItemDTO appended to friends, then sends the reply's "total" to
 * the handler. setParamList, setFriends and setHandler must be called before the task runs.
 */
package com.caldebex.Data;

import android.os.Handler;
import android.util.Log;

import com.braremex.plantprotection.dto.FriendItemDTO;
import com.braremex.plantprotection.util.NetworkService;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendItemData implements IReceive {
	private Handler handler;
	public List<FriendItemDTO> friends;
	List<NameValuePair> paramList;

	public void setParamList(List<NameValuePair> paramList) {
		this.paramList = paramList;
	}

	public List<FriendItemDTO> getFriends() {
		return friends;
	}

	public void setFriends(List<FriendItemDTO> friends) {
		this.friends = friends;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public String getData() {
		String str = NetworkService.getPostResult("Admin", paramList);
		Log.i("msg", str);
		return str;
	}

	@Override
	public void postExecute(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				JSONArray array = jsonObject.optJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.optJSONObject(i);
					FriendItemDTO dto = new FriendItemDTO();
					dto.setFriendId(Integer.parseInt(jo.getString("id")));
					dto.setFriendContent(jo.getString("Content"));
					dto.setFriendType(jo.getString("Type"));
					dto.setFriendPerson(jo.getString("NickName"));
					dto.setFriendTime(jo.getString("CreateTime"));
					dto.setFriendTitle(jo.getString("Title"));
					// An empty or blank ClickRate counts as 0 visits; any other value must parse
					// as an int.
					if (jo.getString("ClickRate") == null
							|| ("").equals(jo.getString("ClickRate").toString().trim())) {
						dto.setFriendVisit((0));
					} else {
						dto.setFriendVisit(Integer.parseInt(jo.getString("ClickRate")));
					}
					// Items are appended, not replaced, so earlier pages stay in the list; if a
					// later entry fails, items added before it remain and the handler gets 0.
					friends.add(dto);
				}
				sendMsg(Integer.parseInt(jsonObject.getString("total")));
			} catch (Exception e) {
				e.printStackTrace();
				sendMsg(0);
			}
		}else{
			sendMsg(0);
		}	
	}

	@Override
	public void sendMsg(int total) {
		// The message's what is 999, and the total is carried boxed in obj, not in arg1.
		handler.sendMessage(handler.obtainMessage(999, total));
	}

}
