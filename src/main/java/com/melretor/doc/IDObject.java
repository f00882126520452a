/*
 * Serializable base whose main-frame setter ignores both arguments.
 */
package com.melretor.doc;

import java.io.Serializable;

public class IDObject implements Serializable
{
    public void SetMainFrm(Object mainfrm, Object imdb) {}
}
