/*
 * Holds two package-visible int fields, user1 and user2, with no behaviour.
 */
package com.xl;

class userinformation
{
int user1;
int user2;
}
