// Stand-in for gomobile's go.Seq, the bridge into the Go runtime of the Xray core: there is no Go
// runtime here, so it only keeps the application context that the core would use.
package go

import android.content.Context

object Seq {
    @Volatile
    var context: Context? = null
        private set

    @JvmStatic
    fun setContext(context: Context) {
        this.context = context
    }
}
