/*
 * Block result callback that ignores every result, including null.
 */
package name.sydalia.think.main

import name.sydalia.think.ResultCallback
import name.sydalia.think.entity.XBlock

class EmptyBlockCallback : ResultCallback<XBlock> {
    override fun onResult(result: XBlock?) {

    }
}
