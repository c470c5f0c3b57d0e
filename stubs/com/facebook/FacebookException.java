// Stand-in for Facebook Login (com.facebook): a failed login (the stand-in login does not fail).
package com.facebook;

public class FacebookException extends RuntimeException {
}
