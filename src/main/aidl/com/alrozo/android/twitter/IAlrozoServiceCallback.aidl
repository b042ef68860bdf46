package com.alrozo.android.twitter;

/**
 * How AlrozoService tells the screen that new data is stored.
 */
oneway interface IAlrozoServiceCallback {
	void updateFriendsTimeline();
	void updateOther();
	void updatePictures(in List pictures);
	void updatePictureMap(in List pictures);
	void updateFriendFavorites(String friendName);
	void updateFriendMessages(String friendName);
	void updateDM();
	void updateList();
	void resetProgressBar();
}
