// Stand-in for the outside reporting SDK: replaces its interval event (an event with parameters,
// timed steps and a result). Nothing is sent anywhere; see EventReporter.
package com.netease.yunxin.kit.corekit.report

import android.os.SystemClock

/** An operation timed from creation to [setResult], made of named [Step]s. */
class IntervalEvent(val eventId: String) {
    private val startTime = SystemClock.elapsedRealtime()
    private var endTime: Long? = null
    private val paramMap = LinkedHashMap<String, Any?>()
    private val stepList = mutableListOf<Step>()

    val params: Map<String, Any?> get() = paramMap
    val steps: List<Step> get() = stepList

    /** The result code, null until [setResult]. */
    var code: Int? = null
        private set

    /** Milliseconds from creation to [setResult], or to now while no result is set. */
    val duration: Long get() = (endTime ?: SystemClock.elapsedRealtime()) - startTime

    fun addParam(key: String, value: Any?) {
        paramMap[key] = value
    }

    /** Starts a new step; it becomes the [currentStep]. */
    fun beginStep(name: String) {
        stepList += Step(name)
    }

    fun currentStep(): Step? = stepList.lastOrNull()

    fun setResult(code: Int) {
        this.code = code
        endTime = SystemClock.elapsedRealtime()
    }

    override fun toString(): String =
        "IntervalEvent($eventId, code=$code, duration=${duration}ms, params=$paramMap, steps=$stepList)"

    /** A part of the event, timed from [IntervalEvent.beginStep] to its result. */
    class Step(val name: String) {
        private val startTime = SystemClock.elapsedRealtime()

        var code: Int? = null
            private set
        var msg: String? = null
            private set
        var requestId: String? = null
            private set
        var cost: Long = 0
            private set

        /** [cost] is the milliseconds the step took as measured by the caller (e.g. a request). */
        fun setResult(code: Int, msg: String?, requestId: String?, cost: Long) {
            this.code = code
            this.msg = msg
            this.requestId = requestId
            this.cost = cost
        }

        /** The step's cost is the time since it began. */
        fun setResult(code: Int) {
            setResult(code, null, null, SystemClock.elapsedRealtime() - startTime)
        }

        override fun toString(): String = "Step($name, code=$code, msg=$msg, requestId=$requestId, cost=${cost}ms)"
    }
}
