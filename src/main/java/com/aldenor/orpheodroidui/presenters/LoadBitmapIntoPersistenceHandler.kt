/*
 * When persistence reports a loaded source, Picasso reads the file at its filePath into the given
 * ImageView; a null source leaves the view unchanged.
 */
package com.aldenor.orpheodroidui.presenters

import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.squareup.picasso.Picasso

import java.io.File

class LoadBitmapIntoPersistenceHandler (private val imageView: ImageView) : PersistenceHandler() {
	override fun onSuccessLoadSource(source: SourceDB?) {
		if (source == null) return
		Picasso.get()
				.load(File(source.filePath))
				.into (imageView)
	}
}
