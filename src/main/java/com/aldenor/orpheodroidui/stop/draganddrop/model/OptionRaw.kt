/*
 * Stores an answer index, an optional user answer and a right/wrong flag, and flattens them to a
 * Parcel and back.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.os.Parcel
import android.os.Parcelable

data class OptionRaw (val answerIndex: Int, var userAnswerIndex: Int?, var isRight: Boolean) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(answerIndex)
        // A presence flag goes first so the reader knows whether a value follows; null writes only
        // the flag.
        parcel.writeInt(if (userAnswerIndex != null) 1 else 0)
        userAnswerIndex?.let{ parcel.writeInt(it) }
        parcel.writeInt(if(isRight) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OptionRaw> {
        override fun createFromParcel(parcel: Parcel): OptionRaw {
            // Reads mirror writeToParcel's order; any nonzero flag counts as present or true.
            return OptionRaw(
                parcel.readInt(),
                parcel.readInt().let {if (it != 0) parcel.readInt() else null},
                parcel.readInt().let {if (it != 0) true else false}
            )
        }

        override fun newArray(size: Int): Array<OptionRaw?> {
            return arrayOfNulls(size)
        }
    }
}
