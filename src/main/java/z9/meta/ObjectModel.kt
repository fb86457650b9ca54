package z9.meta

import org.hibernate.Hibernate

/**
 * proxySafeCast throws ClassCastException when the unproxied object is not a clazz.
 */
object ObjectModel {
    /**
     * A Hibernate proxy of a base class is not an instance of the subclass it stands for, so the
     * object is unproxied before the cast.
     */
    fun <T> proxySafeCast(o: Any, clazz: Class<T>): T = clazz.cast(Hibernate.unproxy(o))
}
