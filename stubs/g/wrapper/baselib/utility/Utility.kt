// Stand-in for the network stack's utilities: string check and reflection.
package g.wrapper.baselib.utility

object z {
    fun a(s: String?): Boolean = s.isNullOrEmpty()
}

class bd private constructor(private val target: Any?) {
    fun a(name: String, types: Array<Class<*>?>, args: Array<Any?>): Any? {
        return target!!.javaClass.getMethod(name, *types).invoke(target, *args)
    }

    companion object {
        fun a(target: Any?): bd = bd(target)
    }
}
