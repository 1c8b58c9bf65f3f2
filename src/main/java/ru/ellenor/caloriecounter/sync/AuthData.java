/*
 * Holds login credentials and builds a JSON member fragment with user and pass, sending the hex
 * MD5 digest rather than the plain password.
 */
package ru.ellenor.caloriecounter.sync;

import ru.ellenor.caloriecounter.ServerApi;
import ru.ellenor.caloriecounter.utils.Utils;

public class AuthData {
	
	public String login;
	public String password;
	
	public String jsonAuthData() {
		
		return "\"user\": \"" +
			Utils.JsonEscape(login) +
			"\",\n" +
			"\"pass\": \"" +
			passHash() +
			"\"";
	}
	
	public String passHash() {
		
		return ServerApi.getInstance().hexDump(ServerApi.getInstance().md5Safe(password));
	}

}
