// Stand-in for Firebase Authentication (com.google.firebase.auth): a verification id with the SMS code typed for it.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {

    private final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    @Override
    String userKey() throws FirebaseAuthInvalidCredentialsException {
        String[] sent = PhoneAuthProvider.sentCode(verificationId);
        // Codes kept here never expire, while Firebase rejects a code once its verification
        // session has expired.
        if (sent == null || !sent[1].equals(smsCode)) {
            throw new FirebaseAuthInvalidCredentialsException(
                    "The sms verification code used to create the phone auth credential is invalid.");
        }
        return "phone:" + sent[0];
    }
}
