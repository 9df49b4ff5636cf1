/*
 * Keeps a JSON snapshot of a template on disk and compares the live template in
 * SceneEntitySetMgr.mTemplateModel against it, sprite by sprite, to detect edits. init must run
 * first to write the snapshot; getTeamDraftChange then answers whether anything differs, and
 * getTemplateChangeJson builds change records, uploads the files they point to and serializes
 * them. Both comparisons pair scenes and sprites purely by index, so the live template must not
 * have more scenes, or more sprites in a scene, than the snapshot. release schedules the snapshot
 * file for removal.
 */
package com.jalvetec.business.creation.team

import com.google.gson.GsonBuilder
import com.jalvetec.business.file.uploadFile
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.drawable.VideoHelper
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.model.FillContent
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TeamDraftChangeItemData
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.model.isVideo
import com.jalvetec.xlog.JalvetecLogger
import java.io.File

object TeamCoopMgr {

    private val TAG = TeamCoopMgr::class.java.simpleName

    /**
     * Removes any previous snapshot before writing originJson, and throws if the save fails, so
     * later comparisons never run silently against a snapshot that was not written.
     */
    fun init(originJson: String) {
        val curFile = File(CacheMgr.teamCoopJsonCacheFile)
        if (curFile.exists()) {
            curFile.delete()
        }
        if (FileTools.saveToFile(originJson, curFile.absolutePath).not()) {
            throw RuntimeException("保存JSON文件失败")
        }
    }

    /**
     * Returns an empty string when the snapshot is missing or empty, or when no sprite differs;
     * otherwise returns a JSON array of change records after their files have gone through
     * syncUploadMaterial.
     */
    fun getTemplateChangeJson(): String {
        val curJsonStr = FileTools.getStringFromFile(CacheMgr.teamCoopJsonCacheFile)
        if (curJsonStr.isNullOrEmpty()) {
            JalvetecLogger.d("原始JSON为空！")
            return ""
        }
        // SpriteConverter handles the polymorphic Sprite entries;
        // serializeSpecialFloatingPointValues lets Gson write NaN or Infinity floats instead of
        // throwing on them.
        val curGson =
            GsonBuilder().registerTypeAdapter(Sprite::class.java, SpriteConverter())
                .serializeSpecialFloatingPointValues().create()
        val curTemp = curGson.fromJson(curJsonStr, TemplateModel::class.java)
        val changes = mutableListOf<TeamDraftChangeItemData>()
        // Scene i of the live template is matched with scene i of the snapshot, and sprite j with
        // sprite j, so an extra live scene or sprite throws IndexOutOfBoundsException.
        SceneEntitySetMgr.mTemplateModel.scenes.forEachIndexed { sceneIndex, scene ->
            val curSceneTemp = curTemp.scenes[sceneIndex]
            scene.sprites.forEachIndexed { index, sprite ->
                val curOtherSprite = curSceneTemp.sprites[index]
                val teamChange: TeamDraftChangeItemData?
                when (sprite) {
                    is VideoSprite, is ImageSprite -> {
                        val isChange = (sprite.url != curOtherSprite.url)
                        var duration: Float? = null
                        // The duration is only measured for changed videos, by opening the locally
                        // cached copy of the new url; a value of 4500 becomes 4.5 after dividing
                        // by 1000.
                        if (isChange && sprite is VideoSprite) {
                            val vh = VideoHelper(
                                CacheMgr.getFileLocalFilePath(sprite.url),
                                sprite.outward.width.toInt(),
                                sprite.outward.height.toInt(),
                                isLooper = false
                            )
                            duration = vh.duration / 1000f
                        }
                        teamChange =
                            if (isChange)
                                // The first argument is the record type, "pic" or "video", and url
                                // carries the new address for syncUploadMaterial to upload and
                                // replace.
                                TeamDraftChangeItemData(
                                    if (sprite is ImageSprite) "pic" else "video",
                                    url = sprite.url,
                                    sceneIndex = sceneIndex,
                                    spriteIndex = index,
                                    duration = duration
                                ) else null
                    }
                    is TextSprite -> {
                        // The cast assumes the snapshot holds a TextSprite at the same position;
                        // any other type there throws ClassCastException. The new text is stored
                        // in url, and syncUploadMaterial skips "text" records so it is never
                        // treated as a path.
                        val isChange = (sprite.text != (curOtherSprite as TextSprite).text)
                        teamChange =
                            if (isChange) TeamDraftChangeItemData(
                                "text",
                                url = sprite.text,
                                sceneIndex = sceneIndex,
                                spriteIndex = index
                            ) else null
                    }
                    is PhotoFrameSprite -> {
                        // The safe calls make two missing fills count as unchanged, while a fill
                        // added or removed on only one side counts as a change.
                        val isChange =
                            (sprite.fillContent?.url != (curOtherSprite as PhotoFrameSprite).fillContent?.url)
                        var data: String? = null
                        var duration: Float? = null
                        var offsetX: Float? = null
                        var offsetY: Float? = null
                        var width: Float? = null
                        var height: Float? = null
                        var rotation: Float? = null
                        var filetype: Int? = null
                        var resourceId: String? = null
                        // When the fill was removed, fillContent is null, so the record below is
                        // still emitted but every payload field stays null.
                        if (isChange && sprite.fillContent != null) {
                            val cur = sprite.fillContent as FillContent
                            if (cur.isVideo()) {
                                duration = cur.duration / 1000f
                            }
                            offsetX = cur.offsetX
                            offsetY = cur.offsetY
                            width = cur.width
                            height = cur.height
                            rotation = cur.rotation
                            filetype = cur.fileType
                            resourceId = cur.resourceId
                            data = cur.url
                        }
                        teamChange =
                            if (isChange)
                                // Frame records put the path in data rather than url, which is the
                                // field syncUploadMaterial reads first and overwrites.
                                TeamDraftChangeItemData(
                                    "imageFrame",
                                    data = data,
                                    sceneIndex = sceneIndex,
                                    spriteIndex = index,
                                    duration = duration,
                                    offsetX = offsetX,
                                    offsetY = offsetY,
                                    width = width,
                                    height = height,
                                    rotation = rotation,
                                    filetype = filetype,
                                    resourceId = resourceId
                                ) else null
                    }
                    else -> {
                        teamChange = null
                    }
                }
                if (teamChange != null) {
                    changes.add(teamChange)
                }

            }
        }
        // Uploads run before toJson so that any filename written back by the success callback is
        // what gets serialized.
        return if (changes.isNotEmpty()) {
            changes.forEach {
                syncUploadMaterial(it)
            }
            curGson.toJson(changes)
        } else {
            ""
        }
    }

    //同步上传文件
    private fun syncUploadMaterial(data: TeamDraftChangeItemData) {
        // The path is taken from data first, then url; a record with neither is skipped without
        // error.
        if (data.type == "text") return
        val filePath = data.data ?: data.url ?: return

        val file = File(filePath!!)
        // The message interpolates data.data, so it shows null when the path came from url.
        if (file.exists().not()) {
            throw RuntimeException("文件${data.data}不存在，上传失败")
        }
        // On a successful response, a returned filename that still contains the local storage root
        // throws; otherwise each non-null field among data and url is replaced with the server
        // filename. A response that is not successful leaves the record unchanged, and a failure
        // throws with the error message.
        uploadFile(file, success = {
            if (it.isSuccess()) {
                if (it.data.filename.contains(StorageConstants.MAIN_PATH)) {
                    throw RuntimeException("上传资源出现本地路径！${it.data.filename}")
                }
                if (data.data != null) {
                    data.data = it.data.filename
                }
                if (data.url != null) {
                    data.url = it.data.filename
                }
            }
        }, failed = {
            throw RuntimeException("上传文件失败:${it.localizedMessage}")
        }, progress = { _, _ -> })
    }

    /**
     * Runs the same index-paired comparison as getTemplateChangeJson without building records or
     * uploading, returning false when the snapshot is missing or empty.
     */
    fun getTeamDraftChange(): Boolean {
        val curJsonStr = FileTools.getStringFromFile(CacheMgr.teamCoopJsonCacheFile)
        if (curJsonStr.isNullOrEmpty()) {
            JalvetecLogger.d("原始JSON为空！")
            return false
        }
        val curGson =
            GsonBuilder().registerTypeAdapter(Sprite::class.java, SpriteConverter())
                .serializeSpecialFloatingPointValues().create()
        val curTemp = curGson.fromJson(curJsonStr, TemplateModel::class.java)

        SceneEntitySetMgr.mTemplateModel.scenes.forEachIndexed { sceneIndex, scene ->
            val curSceneTemp = curTemp.scenes[sceneIndex]
            scene.sprites.forEachIndexed { index, sprite ->
                val curOtherSprite = curSceneTemp.sprites[index]
                val teamChange: Boolean
                when (sprite) {
                    is VideoSprite, is ImageSprite -> {
                        val isChange = (sprite.url != curOtherSprite.url)
                        teamChange = isChange
                    }
                    is TextSprite -> {
                        val isChange = (sprite.text != (curOtherSprite as TextSprite).text)
                        teamChange = isChange
                    }
                    is PhotoFrameSprite -> {
                        val isChange =
                            (sprite.fillContent?.url != (curOtherSprite as PhotoFrameSprite).fillContent?.url)
                        teamChange = isChange
                    }
                    else -> {
                        teamChange = false
                    }
                }
                // forEachIndexed is inline, so this return leaves getTeamDraftChange at the first
                // changed sprite rather than only ending the current iteration.
                if (teamChange) return true
            }
        }
        return false
    }

    /**
     * deleteOnExit only registers the file for deletion when the JVM exits normally; the file
     * stays until then, and a later init deletes it explicitly anyway.
     */
    fun release() {
        File(CacheMgr.teamCoopJsonCacheFile).deleteOnExit()
    }
}
