/*
 * Record for one character with its wait, colour, pitch and name flag.
 */
package net.torrario.avg.dc2;

class TCharacter
{
	char character;
	int wait;
	int color;
	int pitch;
	boolean isName;
}
