package name.sydalia.think.data.cloud

import com.google.gson.reflect.TypeToken
import name.sydalia.think.entity.XBlock

/**
 * Empty subclass; it exists only to fix TypeToken's type argument to List<XBlock>.
 */
class NoteBlockListType : TypeToken<List<XBlock>>() {

}
