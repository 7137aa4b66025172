package com.estimote.cloud_plugin.management.internal

import com.estimote.cloud_plugin.management.internal.dagger.model.MeshId
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe

/**
 * Emits the mesh id only when a mesh is configured (id present and non-zero), otherwise completes.
 */
@Suppress("FoldInitializerAndIfToElvis", "SameParameterValue")
internal class MeshIdMaybeOnSubscribe(private val meshId: MeshId) : MaybeOnSubscribe<MeshId> {

    override fun subscribe(emitter: MaybeEmitter<MeshId>) {
        // Zero counts as no mesh, the same as a missing id, so downstream never sees a zero id.
        if (meshId.meshId == null || meshId.meshId == 0.toLong()) {
            emitter.onComplete()
        } else {
            emitter.onSuccess(meshId)
        }
    }
}
