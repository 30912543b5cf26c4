/*
 * Application class with an empty body; all behavior comes from FlibApplication.
 */
package com.valbetor.friend.podcastslib;

import com.valbetor.friendlib.FlibApplication;

public class PodcastslibApplication extends FlibApplication {}
