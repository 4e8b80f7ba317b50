/*
 * Gives access to a content item's IPlayable delegate.
 */
package com.syvatro.staug.content;

import com.syvatro.staug.content.delegates.IPlayable;

public interface IPlayableContent {
    public IPlayable getPlayDelegate();
}
