package com.jalvetec.laihuabase.rxbus2

import android.os.Handler
import android.os.Looper
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.Executor

/**
 * Event bus over RxJava. register(obj) subscribes every @Subscribe method of obj (and of its
 * superclasses); send(code[, obj]) reaches the methods with that code, post(obj) the methods
 * without a code whose parameter type fits obj. unregister(obj) stops all of them.
 */
class RxBus private constructor() {

    /** One posted event: code -1 for post(obj). */
    private class Message(val code: Int, val data: Any?)

    private val bus: Subject<Message> = PublishSubject.create<Message>().toSerialized()

    private val subscriptions = HashMap<Any, CompositeDisposable>()

    /** Sends an event with [code] and no data. */
    fun send(code: Int) {
        bus.onNext(Message(code, null))
    }

    /** Sends an event with [code] carrying [obj]. */
    fun send(code: Int, obj: Any?) {
        bus.onNext(Message(code, obj))
    }

    /** Posts [obj] to the methods without a code whose parameter accepts its type. */
    fun post(obj: Any) {
        bus.onNext(Message(NO_CODE, obj))
    }

    /** Observes the posted objects of [type] directly, without annotations. */
    fun <T> toObservable(type: Class<T>): Observable<T> {
        return bus.filter { it.code == NO_CODE && type.isInstance(it.data) }.map { type.cast(it.data) }
    }

    /** Subscribes each @Subscribe method of [subscriber]; a second call for the same object does nothing. */
    fun register(subscriber: Any) {
        synchronized(subscriptions) {
            if (subscriptions.containsKey(subscriber)) return
            val disposables = CompositeDisposable()
            subscriptions[subscriber] = disposables
            for (method in findMethods(subscriber.javaClass)) {
                val annotation = method.getAnnotation(Subscribe::class.java) ?: continue
                disposables.add(subscribeMethod(subscriber, method, annotation))
            }
        }
    }

    /** Stops every delivery to [subscriber]. */
    fun unregister(subscriber: Any) {
        synchronized(subscriptions) {
            subscriptions.remove(subscriber)?.dispose()
        }
    }

    private fun findMethods(type: Class<*>): List<Method> {
        val methods = ArrayList<Method>()
        val seen = HashSet<String>()
        var c: Class<*>? = type
        while (c != null && c != Any::class.java && !c.name.startsWith("android.") && !c.name.startsWith("java.")) {
            for (m in c.declaredMethods) {
                if (m.isAnnotationPresent(Subscribe::class.java) && m.parameterTypes.size <= 1) {
                    // An override in a subclass hides the method it overrides.
                    val key = m.name + m.parameterTypes.joinToString { it.name }
                    if (seen.add(key)) {
                        m.isAccessible = true
                        methods.add(m)
                    }
                }
            }
            c = c.superclass
        }
        return methods
    }

    private fun subscribeMethod(subscriber: Any, method: Method, annotation: Subscribe) =
        observe(method, annotation)
            .let { source -> scheduler(annotation.threadMode)?.let { source.observeOn(it) } ?: source }
            .subscribe({ message -> invoke(subscriber, method, message) }, { it.printStackTrace() })

    private fun observe(method: Method, annotation: Subscribe): Observable<Message> {
        val params = method.parameterTypes
        val paramType = if (params.isEmpty()) null else box(params[0])
        return if (annotation.code == NO_CODE) {
            // Posted objects go to one-parameter methods whose parameter type fits.
            bus.filter { paramType != null && it.code == NO_CODE && paramType.isInstance(it.data) }
        } else {
            bus.filter {
                it.code == annotation.code && (paramType == null || it.data == null && !params[0].isPrimitive || paramType.isInstance(it.data))
            }
        }
    }

    private fun invoke(subscriber: Any, method: Method, message: Message) {
        // A failing receiver only logs, so it stays subscribed for the next events.
        try {
            if (method.parameterTypes.isEmpty()) method.invoke(subscriber) else method.invoke(subscriber, message.data)
        } catch (e: InvocationTargetException) {
            e.targetException.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun scheduler(mode: ThreadMode): Scheduler? = when (mode) {
        ThreadMode.CURRENT_THREAD -> null
        ThreadMode.MAIN -> mainScheduler
        ThreadMode.NEW_THREAD -> Schedulers.newThread()
        ThreadMode.IO -> Schedulers.io()
        ThreadMode.COMPUTATION -> Schedulers.computation()
    }

    private fun box(type: Class<*>): Class<*> = when (type) {
        Integer.TYPE -> Integer::class.java
        java.lang.Long.TYPE -> java.lang.Long::class.java
        java.lang.Boolean.TYPE -> java.lang.Boolean::class.java
        java.lang.Float.TYPE -> java.lang.Float::class.java
        java.lang.Double.TYPE -> java.lang.Double::class.java
        java.lang.Short.TYPE -> java.lang.Short::class.java
        java.lang.Byte.TYPE -> java.lang.Byte::class.java
        Character.TYPE -> Character::class.java
        else -> type
    }

    companion object {
        private const val NO_CODE = -1

        private val mainScheduler: Scheduler by lazy {
            val handler = Handler(Looper.getMainLooper())
            Schedulers.from(Executor { handler.post(it) })
        }

        @Volatile
        private var defaultBus: RxBus? = null

        @JvmStatic
        fun getDefault(): RxBus {
            return defaultBus ?: synchronized(RxBus::class.java) {
                defaultBus ?: RxBus().also { defaultBus = it }
            }
        }
    }
}
