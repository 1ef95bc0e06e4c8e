/*
 * Base view model holding the playback-outcome and side enums that FaceViewModel uses as its own.
 */
package face

import android.app.Application
import androidx.lifecycle.AndroidViewModel

open class BaseFaceViewModel(application: Application) : AndroidViewModel(application) {
    /** How a conversation item's playback ended. */
    enum class PlayState { DONE, STOPPED, ERROR }

    enum class Side { SOURCE, TARGET }
}
