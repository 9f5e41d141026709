// Stand-in for the outside RTC engine SDK: replaces its camera and screen video config types
// (only the members the room SDK uses).
package com.netease.lava.nertc.sdk.video

/** Camera video; [frameRate] is one of 7, 10, 15, 24, 30, 60. */
class NERtcVideoConfig {
    var width: Int = 0
    var height: Int = 0
    var frameRate: Int = 15
}

/** Screen video; [videoProfile] 0 (lowest) to 4 (highest), [frameRate] one of 7, 10, 15, 24, 30, 60. */
class NERtcScreenConfig {
    var videoProfile: Int = 2
    var frameRate: Int = 7
}
