package com.oblatix;

/**
 * The root user: filled from the API's resultsData after a sign-in, emptied again on sign-out.
 * Every value starts empty and the user starts signed out.
 */
public class BT_user {

	/**
	 * Signed out until a sign-in sets it. Screens check this rather than whether the fields are
	 * empty.
	 */
	private boolean isLoggedIn = false;
	private String id = "";
	private String guid = "";
	private String userType = "";
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	/**
	 * Kept as the server sends it, with or without a leading "+", e.g. "1" or "+33".
	 */
	private String mobileCountryCode = "";
	private String mobile = "";
	private String accountCredit = "";
	private String accountMinutesUsed = "";
	/**
	 * Used and available minutes are separate strings. A signed-out user has "" in both, and
	 * parsing must allow that.
	 */
	private String accountMinutesAvail = "";
	private String avatarFileName = "";

	public boolean getIsLoggedIn() { return isLoggedIn; }
	public void setIsLoggedIn(boolean isLoggedIn) { this.isLoggedIn = isLoggedIn; }

	public void setId(String id) { this.id = id; }

	// the API calls the user's guid "userGuid"
	public String getUserGuid() { return guid; }
	/**
	 * The setter and getUserGuid share one field under different names.
	 */
	public void setGuid(String guid) { this.guid = guid; }

	public void setUserType(String userType) { this.userType = userType; }

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }

	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	public String getMobileCountryCode() { return mobileCountryCode; }
	public void setMobileCountryCode(String mobileCountryCode) { this.mobileCountryCode = mobileCountryCode; }

	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }

	public void setAccountCredit(String accountCredit) { this.accountCredit = accountCredit; }

	// minutes are kept as the server's strings, the screens parse them
	public String getAccountMinutesUsed() { return accountMinutesUsed; }
	public void setAccountMinutesUsed(String accountMinutesUsed) { this.accountMinutesUsed = accountMinutesUsed; }

	public String getAccountMinutesAvail() { return accountMinutesAvail; }
	public void setAccountMinutesAvail(String accountMinutesAvail) { this.accountMinutesAvail = accountMinutesAvail; }

	// nothing sets an avatar yet, so the drawer shows the bundled account icon
	public String getAvatarFileName() { return avatarFileName; }
}
