package com.alrozo.android.twitter;

import com.alrozo.android.twitter.IAlrozoServiceCallback;

/**
 * What the screens ask of AlrozoService.
 */
interface IAlrozoService {
	void registerCallback(IAlrozoServiceCallback callback);
	void setServerName(String serverName, String userName, String password);
	void resetServerName();
	int verifyCredentials(String userName, String password);
	String getHttpErrorMessage();
	void updateStatus(String status);
	void retweet(String statusId);
	void deleteStatus(String statusId);
	void setFavorited(String statusId, boolean favorited);
	void postDirectMessage(String userName, String text);
	void deleteDirectMessage(String messageId);
	void follow(String userName);
	void stopFollowing(String userName);
	List getPeopleToFollow();
	void getFriendMessages(String userName);
	void getFriendFavorites(String userName);
	List fetchTwitterLists(String userName);
	List fetchListSubscriptions();
	void createList(String listName, String mode);
	void setListSelected(String listId);
	void subscribe(in List lists);
	void stop();
}
