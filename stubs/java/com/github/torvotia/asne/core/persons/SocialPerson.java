/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry): a network's user as the person listeners receive it. The app reads nothing
 * from it and asks for no person, so it holds nothing.
 */
package com.github.torvotia.asne.core.persons;

public class SocialPerson {
}
