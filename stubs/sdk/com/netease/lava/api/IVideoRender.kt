// Stand-in for the outside RTC engine SDK: replaces its video render interface. The stand-in
// engine carries no media, so a render is only stored as the target of a canvas.
package com.netease.lava.api

/** A target the engine would draw video frames into. */
interface IVideoRender
