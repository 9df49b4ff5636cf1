/*
 * Creates non-daemon threads whose name and priority are fixed when the factory is built. The
 * constructor picks the thread group, type label and priority once. Each newThread call then adds
 * the next sequence number to the name and applies the stored priority.
 */
package com.jalvetec.laihuabase.executor

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class JalveTecThreadFactory(
    threadType: String?, threadPriority: Int?): ThreadFactory {
    private val poolNumber = AtomicInteger(1)
    private val threadNumber = AtomicInteger(1)
    private val group: ThreadGroup?
    private val namePrefix: String
    /**创建线程的类型*/
    private var mThreadType = THREAD_TYPE_COMMON
    /**创建线程的优先级*/
    private var mThreadPriority = THREAD_PRIORITY_COMMON

    init {
        val s = System.getSecurityManager()
        // The security manager's thread group is used when one is installed; otherwise new threads
        // join the group of the thread that built the factory.
        group = s?.threadGroup ?: Thread.currentThread().threadGroup
        // The type and the priority are set independently: passing THREAD_TYPE_RENDER with a null
        // priority still gives priority 5, and the type only changes the name.
        if (threadType != null) mThreadType = threadType
        if (threadPriority != null) mThreadPriority = threadPriority
        namePrefix =
            "$DEFAULT_PREFIX_NAME${poolNumber.getAndIncrement()}-${mThreadType}-thread-"
    }

    override fun newThread(r: Runnable): Thread {
        // Names look like "jalvetec_thread_pool1-common-thread-1"; a stack size of 0 requests no
        // particular size.
        val t = Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0)
        // A new thread inherits daemon status from the thread that creates it, so this line forces
        // it back to non-daemon.
        if (t.isDaemon) t.isDaemon = false
        // Keep the requested priority within the range accepted by Thread.setPriority
        val priority = mThreadPriority.coerceIn(Thread.MIN_PRIORITY, Thread.MAX_PRIORITY)
        // Thread.setPriority further caps the value at the thread group's maximum priority.
        if (t.priority != priority) t.priority = priority
        return t
    }

    companion object {
        /**创建线程名字的前缀*/
        private const val DEFAULT_PREFIX_NAME = "jalvetec_thread_pool"
        /**创建线程普通类型(优先级：5)*/
        const val THREAD_TYPE_COMMON = "common"
        /**创建线程渲染类型(优先级：10)*/
        const val THREAD_TYPE_RENDER = "render"
        /**创建线程编解码类型(优先级：9)*/
        const val THREAD_TYPE_DECODE_ENCODE = "decode_encode"
        /**优先级：普通优先级(5)*/
        const val THREAD_PRIORITY_COMMON = Thread.NORM_PRIORITY
        /**优先级：渲染优先级(10)*/
        const val THREAD_PRIORITY_RENDER = Thread.MAX_PRIORITY
        /**优先级：编解码优先级(9)*/
        const val THREAD_PRIORITY_DECODE_ENCODE = Thread.NORM_PRIORITY + 4
    }
}
