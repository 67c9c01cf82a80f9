package name.sydalia.think.data.cloud

import name.sydalia.think.b86
import name.sydalia.think.entity.XBlock

/**
 * Empty subclass; it exists only to fix b86's type argument to List<XBlock>.
 */
class NoteBlockListType : b86<List<XBlock>>() {

}
