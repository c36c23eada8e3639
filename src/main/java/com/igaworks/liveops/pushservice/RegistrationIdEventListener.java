/*
 * Receives the registration id; RegistrationTest expects the stored id once.
 */
package com.igaworks.liveops.pushservice;

public interface RegistrationIdEventListener {
	void onReceiveRegistrationId(String registrationId);
}
