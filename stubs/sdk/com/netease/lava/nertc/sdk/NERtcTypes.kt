// Stand-in for the outside RTC engine SDK: replaces its engine options, server addresses,
// media-relay parameters and user extra-info types (only the members the room SDK uses).
package com.netease.lava.nertc.sdk

/** Options of [NERtcEngine.init]. The stand-in logs to logcat at [logLevel] (android.util.Log priority) and up. */
class NERtcOption {
    var logDir: String? = null
    var logLevel: Int = android.util.Log.INFO
    var serverAddresses: NERtcServerAddresses? = null
}

/** Private server addresses for the engine; the stand-in keeps them but opens no connection. */
class NERtcServerAddresses {
    var channelServer: String? = null
    var statisticsServer: String? = null
    var roomServer: String? = null
}

/** Relay of the local media into other channels. */
class NERtcMediaRelayParam {
    inner class ChannelMediaRelayInfo(val token: String, val channelName: String, val uid: Long)

    inner class ChannelMediaRelayConfiguration {
        private val destInfos = LinkedHashMap<String, ChannelMediaRelayInfo>()

        /** Destinations by channel name. */
        val destChannelInfos: Map<String, ChannelMediaRelayInfo> get() = destInfos

        fun setDestChannelInfo(channelName: String, info: ChannelMediaRelayInfo) {
            destInfos[channelName] = info
        }
    }
}

/** Extra data of a remote join; the stand-in reports no remote joins. */
class NERtcUserJoinExtraInfo

/** Extra data of a remote leave; the stand-in reports no remote leaves. */
class NERtcUserLeaveExtraInfo
