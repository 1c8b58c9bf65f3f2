package ru.ellenor.caloriecounter.social;

import ru.ellenor.caloriecounter.MainActivity;

/**
 * Posts the user's text with the program link to VK through the system share (ACTION_SEND), as the Twitter screen
 * does.
 */
public class SocialMwFragmentVk extends SocialMwFragmentTwitter {
	public SocialMwFragmentVk(MainActivity owner) {
		super(owner, "Vk");
	}
}
