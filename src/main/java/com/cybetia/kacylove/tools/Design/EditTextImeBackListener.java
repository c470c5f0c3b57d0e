/*
 * Callback fired by CustomEditText with itself and its text on back release.
 */
package com.cybetia.kacylove.tools.Design;

public interface EditTextImeBackListener {
    public abstract void onImeBack(CustomEditText ctrl, String text);
}
