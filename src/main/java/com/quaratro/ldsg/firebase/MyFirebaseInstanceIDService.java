/*
 * Extends the Firebase instance-ID service unchanged, keeping all of the library's default
 * behaviour.
 */
package com.quaratro.ldsg.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
