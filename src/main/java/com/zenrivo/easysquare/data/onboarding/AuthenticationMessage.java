package com.zenrivo.easysquare.data.onboarding;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The message element of a server answer: its text only.
 */
@Root(name = "message", strict = false)
public class AuthenticationMessage {
    @Text(required = false)
    String text;
}
