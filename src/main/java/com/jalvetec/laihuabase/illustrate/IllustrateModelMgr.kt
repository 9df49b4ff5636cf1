/*
 * Keeps the illustrate editor's working state in one process-wide singleton: the active template,
 * a restore snapshot of it, the draft, the ordered scene list and the template decorations derived
 * from the scenes. A draft is loaded through an init overload or setDraftModel and a template
 * through setTemplateModel; initScenes then turns the draft's first body into scenes, and it does
 * nothing unless both models are set. Adding, copying, removing or swapping scenes reruns
 * updateSceneSlots, which lays each scene along the template path and ends by calling
 * updateGlobalVisual, so slots and global decorations follow the current order. getDraftModel goes
 * the other way and rebuilds a draft from the scenes.
 */
package com.jalvetec.laihuabase.illustrate

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF

import com.google.gson.GsonBuilder
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.function.getSafeNull
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.MaterialResCacheMgr
import com.jalvetec.laihuabase.model.illustrate.Assets
import com.jalvetec.laihuabase.model.illustrate.IllustrateBody
import com.jalvetec.laihuabase.model.illustrate.IllustrateDraftModel
import com.jalvetec.laihuabase.model.illustrate.IllustrateElements
import com.jalvetec.laihuabase.model.illustrate.IllustrateRules
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.model.illustrate.IllustrateStep
import com.jalvetec.laihuabase.model.illustrate.IllustrateStepVisuals
import com.jalvetec.laihuabase.model.illustrate.IllustrateTemplateModel
import com.jalvetec.laihuabase.model.illustrate.IllustrateVariant
import com.jalvetec.laihuabase.model.illustrate.IllustrateVisual
import com.jalvetec.laihuabase.model.illustrate.TextStyle
import com.jalvetec.laihuabase.utils.FontMgr
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Collections
import java.util.UUID

import kotlin.math.log
import kotlin.math.sqrt

object IllustrateModelMgr {

    private const val KEY_ILLUSTRATE_TEMPLATE_RES = "KEY_ILLUSTRATE_TEMPLATE_RES"
    private const val KEY_ILLUSTRATE_TEMPLATE_TEXT_STYLE = "KEY_ILLUSTRATE_TEMPLATE_TEXT_STYLE"

    /**
     * Built to accept NaN and infinite floats when serializing; in this object it only parses the
     * bundled asset JSON files.
     */
    private val mGson by lazy { GsonBuilder().serializeSpecialFloatingPointValues().create()}

    private var mTemplateModel: IllustrateTemplateModel? = null
    /**
     * Restore point for the template, taken by the first setTemplateModel call after a release or
     * by confirmTemplateModel; returnTemplateModel copies it back into mTemplateModel.
     */
    private var mTempTemplateModel: IllustrateTemplateModel? = null
    private var mTempTemplateId :String? = null
    private var mDraftModel: IllustrateDraftModel? = null
    /**
     * Scene order here is the scene index used by every index-based method; updateSceneSlots
     * rewrites each scene's index field to match its position.
     */
    private val mScenes = arrayListOf<IllustrateScene>()
    /**
     * Derived list, cleared and rebuilt by updateGlobalVisual on every slot pass; callers only get
     * copies.
     */
    private val mGlobalVisuals = arrayListOf<IllustrateStepVisuals>()
    private var mTemplateId = ""
    private var mDraftId = ""
    var mDraftTitle = ""


    /**
     * 初始化场景
     */
    fun initScenes() {
        // Slots and variants come from the template, so without one no scene can be built.
        val template = mTemplateModel ?: return
        // On the first call the loaded draft is used; once scenes exist, the draft is rebuilt from
        // them, so calling this again after a template change keeps the user's content but
        // re-reads it under the new template's variants.
        val draft = if (mScenes.isEmpty()) mDraftModel else getDraftModel()
        if (draft == null) return
        // One scene per path step of the first body, so the draft must have at least one body.
        val sceneCount = draft.bodys[0].pathSteps.size
        val slots = template.objects[0].fields.templateFile.overview.pathStepSlots
        mScenes.clear()
        mGlobalVisuals.clear()
        repeat(sceneCount) {
            getElementsList(draft, it).apply {
                // slots[0] is only a placeholder; updateSceneSlots below gives each scene the slot
                // for its own position.
                mScenes.add(IllustrateScene(it, slots[0], first, second))
            }
        }
        updateSceneSlots()
    }

    /**
     * Collects every draft asset URL and the template background that are not yet in the local
     * cache, then handles them one by one, reporting progress as a percent out of 100. Emits true
     * once the loop ends; each download's result is only logged.
     */
    fun downLoadRes(progress:((Int,Int) ->Unit)? = null): Single<Boolean> {
        val result= Single.create<MutableList<Pair<String, String>>> {
            val list =mutableListOf<Pair<String, String>>()
            mDraftModel?.also {draft ->
                draft.assets?.forEach { asset ->
                    if (!CacheMgr.getFileLocalFilePath(asset.url).isFileExists()){
                        list.add(Pair(KEY_ILLUSTRATE_TEMPLATE_RES, asset.url))                    }
                }
            }
            val bg = getBackground()
            if (!CacheMgr.getFileLocalFilePath(bg).isFileExists()){
                list.add(Pair(KEY_ILLUSTRATE_TEMPLATE_RES, bg))
            }
            // The list is emitted even when empty; the loop below then never runs, progress is
            // never reported and true is still emitted.
            it.onSuccess(list)
        }.observeOn(Schedulers.io())
            .flatMap {
                Single.create<Boolean> { subscriber ->
                    val all = it.size
                    it.forEachIndexed{index, data ->
                        when (data.first){
                            KEY_ILLUSTRATE_TEMPLATE_TEXT_STYLE ->{
                                // Text-style entries go to FontMgr with the URL passed as both
                                // arguments; success and failure are only logged.
                                FontMgr.getInstance().cacheFont(data.second, data.second, success = {
                                    JalvetecLogger.d("缓存字体成功")
                                }, failed = {
                                    JalvetecLogger.e("缓存字体失败:${it.localizedMessage}")
                                })
                            }
                            else -> {
                                // The cache path for the URL is the download target, the same path
                                // the checks above test for existence.
                                val localFilePath  =  CacheMgr.getFileLocalFilePath(data.second)
                                //下载资源到本地
                                val result = MaterialResCacheMgr.downloadFile(data.second, localFilePath)
                                JalvetecLogger.d("下载资源 ${data.second} ,结果-> $result")
                            }
                        }
                        // Percent from the number of entries handled so far, truncated: with 3
                        // entries the callback receives 33, 66 and 100.
                        progress?.invoke(((index+1).toFloat() / all * 100).toInt(),100)
                    }
                    subscriber.onSuccess(true)
                }
            }
        return result.schedule()
    }

    /**
     * 设置模版模型
     */
    fun setTemplateModel(id: String,model: IllustrateTemplateModel) {
        // Makes the model active; it also becomes the restore snapshot only when no snapshot id is
        // held yet.
        mTemplateId = id
        mTemplateModel = model
        setTempTemplateModel(id,model)
    }

    private fun setTempTemplateModel(id: String,model: IllustrateTemplateModel){
        // The snapshot is taken once and kept until release or confirmTemplateModel, so later
        // template switches can still be undone to it.
        if (mTempTemplateId.isNullOrEmpty()){
            mTempTemplateId = id
            mTempTemplateModel = model
        }
    }

    /**
     * Commits the active template as the new restore point; the deep copy keeps later edits to the
     * active template out of the snapshot.
     */
    fun confirmTemplateModel(){
        mTempTemplateId = mTemplateId
        mTempTemplateModel = mTemplateModel?.deepCopy()
    }

    /**
     * Restores the snapshot id and model. Returns true when the snapshot id differs from the
     * active id, or when there is no snapshot id: snapshot "A" with active "B" gives true and the
     * active id becomes "A". The model is restored as a deep copy, so the snapshot stays intact
     * for a later call.
     */
    fun returnTemplateModel():Boolean{
        var result = true
        mTempTemplateId?.apply {
            result = this != mTemplateId
            mTemplateId = this
        }

        mTempTemplateModel?.apply {
            mTemplateModel = this.deepCopy()
        }
        return result
    }

    /**
     * 设置草稿模型
     */
    fun setDraftModel(id: String,model: IllustrateDraftModel) {
        // Only the id and the model are stored; scenes are not rebuilt until initScenes.
        mDraftId = id
        mDraftModel = model
        // The first body may name its template; that id replaces the active one only when
        // non-empty, and the template model itself is not loaded here.
        if (model.bodys.isNotEmpty()){
            val templateId = model.bodys.first().templateId
            if (!templateId.isNullOrEmpty()){
                mTemplateId = templateId
            }
        }
    }


    /**
     * 获取背景图片
     */
    fun getBackground(index: Int = -1) : String {
        // Any index other than -1 is handed to IllustrateMgr; -1 reads the template file's
        // background image name, or an empty string without a template.
        if (index != -1){
            return IllustrateMgr.getAnimModelBgUrl(index)
        }
        val background = mTemplateModel?.let {
            it.objects[0].fields.templateFile.backgroundImageName
        } ?: ""
        return background
    }


    /**
     * 获取场景
     */
    fun getScene(index: Int) = mScenes.getSafeNull(index)

    /**
     * 获取场景数量
     */
    fun getSceneCount() = mScenes.size

    /**
     * 获取所有场景
     */
    fun getScenes(): ArrayList<IllustrateScene> {
        // A new list, so callers may reorder or resize it without touching mScenes; the scene
        // objects themselves are shared.
        return ArrayList<IllustrateScene>().apply {
            addAll(mScenes)
        }
    }

    fun getGlobalVisuals() : ArrayList<IllustrateStepVisuals> {
        // Same as getScenes: a fresh list holding the shared decoration objects.
        return ArrayList<IllustrateStepVisuals>().apply {
            addAll(mGlobalVisuals)
        }
    }

    fun getGlobalVisuals(index: Int) = mGlobalVisuals.getSafeNull(index)

    /**
     * 交换场景
     */
    fun swapScene(from: Int, to: Int) {
        // Collections.swap throws for an index outside the list; the slot pass afterwards gives
        // both scenes the slots and positions of their new places.
        Collections.swap(mScenes, from, to)
        updateSceneSlots()
    }

    private fun isRuleExists(rule:String) : Boolean{
        // Linear search of the template overview rules by id; false when there is no template or
        // no rules list.
        mTemplateModel?.objects?.get(0)?.fields?.templateFile?.overview?.rules?.apply {
            this.forEach {
                if (it.id == rule) return true
            }
        }
        return false
    }

    /**
     * Places template decorations by walking the scenes in order with running offsets and a
     * running distance along the overview path, as updateSceneSlots does for slots. With
     * maxPathSteps -1 each scene adds one positioned copy of its decoration when the decoration's
     * rule exists; with any other value the raw decorations are added once, at scene 0, without
     * any positioning. The result is sorted by zIndex.
     */
    private fun updateGlobalVisual(){
        val templateModel = mTemplateModel?: return
        mGlobalVisuals.clear()
        val overview = templateModel.objects[0].fields.templateFile.overview
        val maxPathSteps = templateModel.objects[0].fields.templateFile.properties.maxPathSteps
        var pathModel = overview.path
        val path = IllustrateMgr.getPathObj(pathModel)
        val stepVisuals = templateModel.objects[0].fields.templateFile.overview.pathStepVisuals
        // No decorations in the template leaves the global list empty.
        if (stepVisuals.isEmpty()) return
        val tempGlobalVisuals = arrayListOf<IllustrateStepVisuals>()
        // Running state: each rule's getValue receives the previous scene's value, so scene n's
        // placement depends on every scene before it.
        var distance = 0f
        var sceneX = 0f
        var sceneY = 0f
        var sceneScale = 0f
        var sceneRotate = 0f
        var sceneWidth = 0f
        var sceneHeight = 0f
        mScenes.forEachIndexed { index, illustrateScene ->
            //计算模板与本次渲染位置偏移,需深拷贝，不能修改原数据
            val step = stepVisuals[if (getMaxSceneLimit() == -1) index % stepVisuals.size else index].deepCopy()
            //获取对应场景的规则
            val ruleId = step.rule

            // In unlimited mode a decoration whose rule id is not defined in the template is left
            // out.
            if (isRuleExists(ruleId)) {
                //获取对应场景的规则
                val rule = getRules(ruleId)
                rule?.apply {
                    sceneX = x.getValue(sceneX)
                    sceneY = y.getValue(sceneY)
                    sceneScale = scale.getValue(sceneScale)
                    sceneRotate = rotate.getValue(sceneRotate)
                    sceneWidth = width.getValue(sceneWidth)
                    sceneHeight = height.getValue(sceneHeight)

                    //路径长度不够时，重复拼接路径
                    while (distance >= IllustrateMgr.getPathLength(path)){
                        pathModel = "$pathModel ${overview.path}"
                        path.set(IllustrateMgr.getPathObj(pathModel))
                        if (IllustrateMgr.getPathLength(path) == 0f) break
                    }
                    // The template translate acts as an offset: the path point at the running
                    // distance plus the rule offset is added to it.
                    val point: PointF = IllustrateMgr.getPosition(path, distance)
                    step.transform.translate.x += point.x + sceneX
                    step.transform.translate.y += point.y + sceneY

                    JalvetecLogger.d("装饰物的坐标${index} - ${step.transform.translate.x},${step.transform.translate.y}，${distance}")
                    step.transform.rotate += sceneRotate
                    step.bounds.width += sceneWidth
                    step.bounds.height += sceneHeight

                    // The rule's distance field yields the distance used by the next scene.
                    distance = this.distance.getValue(distance)
                }
                if (maxPathSteps == -1) {
                    tempGlobalVisuals.add(step)
                }
            }
            // In limited mode the raw decorations are added exactly once, regardless of how many
            // scenes there are.
            if (maxPathSteps != -1 && index == 0) {
                tempGlobalVisuals.addAll(stepVisuals)
            }
        }
        if (tempGlobalVisuals.size > 1) {
            tempGlobalVisuals.sortBy { it.zIndex }
        }
        JalvetecLogger.d("全局装饰物数量 ${tempGlobalVisuals.size}")
        mGlobalVisuals.addAll(tempGlobalVisuals)
    }

    /**
     * 添加路径slot
     */
    private fun updateSceneSlots() {
        // Gives each scene its template slot, positioned along the overview path. Offsets and
        // distance pass from scene to scene through rule getValue calls; a scene whose slot has no
        // defined rule keeps the slot's own translate. Also sets each scene's index and
        // localJudgeBean.point, then rebuilds the global decorations.
        val templateModel = mTemplateModel?: return
        val overview = templateModel.objects[0].fields.templateFile.overview //获取模板中路径步骤的总视图
        var basePath = overview.path // 自定义路径字符串
        val path = IllustrateMgr.getPathObj(basePath) //将路径字符串转换为android Path 路径对象

        val slots = templateModel.objects[0].fields.templateFile.overview.pathStepSlots //在模板文件中获取路径步骤的 Slot数组

        //前一个场景的旋转、坐标、尺寸信息 处理场景的变换，使得场景之间能平滑过渡。
        var distance = 0f
        var sceneX = 0f
        var sceneY = 0f
        var sceneScale = 0f
        var sceneRotate = 0f
        var sceneWidth = 0f
        var sceneHeight = 0f
        var maxDistance=0f

        var pathStepIndex = 0
        mScenes.forEachIndexed { index, scene -> // 遍历每一个场景
            pathStepIndex = index / overview.pathStepSlots.size
            val localJudgeBean = scene.localJudgeBean
            // The walk starts at the distance of the slot scene 0 holds before this pass, whether
            // the placeholder from initScenes or the slot from an earlier pass.
            if (index == 0) {
                maxDistance = scene.slots.distance
            }
            //初始化点坐标为原点，因为这是一个局部的坐标，只用于渲染一个场景
            val point = PointF(0f, 0f)
            // Keeps the stored index in line with the list position after an add, remove or swap.
            scene.index = index

            //计算模板与本次渲染位置偏移,需深拷贝，不能修改原数据
            val slot = slots[if (getMaxSceneLimit() == -1) index % slots.size else index].deepCopy()

            //获取对应场景的规则
            val ruleId = slot.rule
            if (isRuleExists(ruleId)) {
                val rule = getRules(ruleId)
                rule?.apply {
                    sceneX = x.getValue(sceneX)
                    sceneY = y.getValue(sceneY)
                    sceneScale = scale.getValue(sceneScale)
                    sceneRotate = rotate.getValue(sceneRotate)
                    sceneWidth = width.getValue(sceneWidth)
                    sceneHeight = height.getValue(sceneHeight)

                    //路径长度不够时，重复拼接路径
                    while (maxDistance >= IllustrateMgr.getPathLength(path)){
                        basePath = "$basePath ${overview.path}"
                        path.set(IllustrateMgr.getPathObj(basePath))
                        if (IllustrateMgr.getPathLength(path) == 0f) break
                    }
                    // The scene sits at the distance carried over from the previous scene, or at
                    // scene 0's starting distance for the first.
                    val position: PointF = IllustrateMgr.getPosition(path, maxDistance)
                    slot.transform.translate.x += position.x + sceneX
                    slot.transform.translate.y += position.y + sceneY
                    distance = maxDistance

                    JalvetecLogger.d("计算slots，${pathStepIndex} 场景${index}的xy为${slot.transform.translate.x},${slot.transform.translate.y},distance ${distance}")
                    slot.transform.rotate += sceneRotate
                    slot.bounds.width += sceneWidth
                    slot.bounds.height += sceneHeight

                    // The final translate becomes the scene's local point, which getScenePoint
                    // returns.
                    point.set(slot.transform.translate.x,slot.transform.translate.y)
                    // The distance for the next scene is derived from this one's through the
                    // rule's distance field.
                    maxDistance = this.distance.getValue(distance)
                }
            } else {
                // Without a defined rule the slot keeps its template translate, and the running
                // distance and offsets do not advance.
                point.set(slot.transform.translate.x,slot.transform.translate.y)
            }
            localJudgeBean.point = point
            scene.slots = slot
        }
        // Decorations depend on the same scene order, so they are rebuilt after every slot pass.
        updateGlobalVisual()
    }

    private fun getRules(id:String) : IllustrateRules? {
        // The deep copy keeps later use of the rule away from the template's own rule object; null
        // when no rule has the id.
        return mTemplateModel?.objects?.get(0)?.fields?.templateFile?.overview?.rules?.firstOrNull {
            it.id == id
        }?.deepCopy()
    }

    /**
     * 添加场景
     */
    fun addScene(sceneIndex: Int, scene: IllustrateScene) {
        when {
            // An index at or past the end appends; a negative index makes ArrayList.add throw.
            sceneIndex >= mScenes.size -> mScenes.add(scene)
            else -> mScenes.add(sceneIndex, scene)
        }
        updateSceneSlots()
    }

    /**
     * Builds a scene that is not added to mScenes, using the first template slot and the
     * decorations of the variant matched with an empty resource list, which is only a variant with
     * neither text nor visual slots. Returns null without a template. Its index is the current
     * size plus one; once added, updateSceneSlots resets index and slot.
     */
    fun newScene() : IllustrateScene?{
        var scene : IllustrateScene? = null
        mTemplateModel?.also {
            val slot = it.objects[0].fields.templateFile.overview.pathStepSlots[0].deepCopy()
            val visuals = arrayListOf<IllustrateStepVisuals>()
            val index = mScenes.size
            getVariants(index,arrayListOf())?.apply {
                this.visuals?.apply {
                    visuals.addAll(this)
                }
            }
            if (visuals.size > 1){
                visuals.sortBy { it.zIndex }
            }
            scene = IllustrateScene(index+1, slot, arrayListOf(), visuals)
        }
        return scene
    }

    /**
     * 复制场景
     */
    fun copyScene(index: Int): IllustrateScene {
        // The deep copy gives the new scene its own elements, and a new Matrix keeps it from
        // sharing transform state with the source; it is inserted right after the source, shifting
        // later scenes one place.
        val deepScene = mScenes[index].deepCopy()
        deepScene.localJudgeBean.matrix = Matrix()
        deepScene.localJudgeBean.matrix = Matrix()
        addScene(index + 1, deepScene)
        updateSceneSlots()
        return deepScene
    }

    /**
     * 删除场景
     */
    fun removeScene(index: Int): Boolean {
        val size = mScenes.size
        // An index outside the list returns false and leaves the scenes unchanged.
        if (0 > index || size <= index) {
            return false
        }
        mScenes.removeAt(index)
        //删完所有场景时，自动新建一个场景
        if (mScenes.isEmpty()) {
            // newScene returns null without a template, in which case the list stays empty.
            newScene()?.run {
                mScenes.add(this);
            }
        }
        updateSceneSlots()
        return true
    }

    /**
     * 设置场景图片资源
     */
    fun setIllustrateSceneValue(
        position: Int,
        value: String,
        type: String
    ): IllustrateScene? {
        // Sets or clears one resource of the scene at position and rebuilds its elements and
        // decorations from the variant matching the new content. An empty value removes the first
        // element of that type; any other value replaces or adds an entry. Returns null when
        // position is past the end. Slots are not recomputed here.
        JalvetecLogger.d("IllustrateModelMgr", "Scene: position = $position value = $value type = $type")
        if (mScenes.size <= position) {
            return null
        }
        //先删除，再添加
        if (value.isEmpty()) {
            mScenes[position].elements.firstOrNull {
                it.type == type
            }?.also {
                mScenes[position].elements.remove(it)
            }
        }
        // Current resources as (type, url) pairs, skipping elements whose url is empty.
        val eleList = mScenes[position].elements.filter {
            it.url.isNotEmpty()
        }.map {
            Pair(it.type, it.url)
        }.toMutableList()
        if (value.isNotEmpty()) {
            var resIndex = -1
            // Image, video and gif share one media entry, so new media replaces existing media of
            // any of the three kinds, and text replaces text; if several match, the last one wins.
            // Example: [(text, "hi"), (image, "a.png")] with type "video" and value "b.mp4"
            // becomes [(text, "hi"), (video, "b.mp4")].
            eleList.forEachIndexed { index, pair ->
                if (pair.first == type ||
                    ((type == "image" || type ==  "video" || type ==  "gif") &&
                            (pair.first == "image" || pair.first ==  "video" || pair.first ==  "gif"))) {
                    resIndex = index
                }
            }
            resIndex.run {
                when {
                    this != -1 -> {
                        eleList[this] = Pair(
                            type,
                            value
                        )
                    }
                    else -> {
                        eleList.add(Pair(type, value))
                    }
                }
            }

        }
        mScenes[position].elements.clear() //直接使用等于是无效的，所以先清空，再加入
        mScenes[position].visuals.clear()
        // If no variant matches the counts, for example two texts, the scene is left with no
        // elements and no decorations.
        getVariants(position,eleList.toMutableList())?.apply {
            eleList.forEach { pair ->
                if (pair.first == "text") {
                    // A text pair means textCount is at least 1, and a variant is only returned
                    // for textCount 1 from branches that require a textSlot, so the non-null
                    // assertions hold here.
                    mScenes[position].elements.add(
                        IllustrateElements(
                            pair.first,
                            pair.second,
                            this.textSlot!!.bounds,
                            this.textSlot!!.transform,
                            this.textSlot!!.hAlignment,
                            this.textSlot!!.vAlignment,
                            zIndex = this.textSlot!!.zIndex
                        )
                    )
                } else {
                    // Media and other non-text types go into the first visual slot and are dropped
                    // when the variant has none.
                    visualSlots?.getSafeNull(0)?.apply {
                        mScenes[position].elements.add(
                            IllustrateElements(pair.first,pair.second,
                                bounds,transform,hAlignment,vAlignment,zIndex)
                        )
                    }
                }
            }

            visuals?.apply {
                mScenes[position].visuals.addAll(this)
            }
        }
        return mScenes[position]
    }

    /**
     * 获取配置的 变体
     * @param draftModel 草稿模型
     * @param sceneIndex 场景下标
     * 根据文字和图片数量获取Elements
     */
    private fun getElementsList(
        draftModel: IllustrateDraftModel?,
        sceneIndex: Int
    ): Pair<ArrayList<IllustrateElements>, ArrayList<IllustrateStepVisuals>> {
        // Each child id of the path step is resolved to a draft visual: text takes the visual's
        // text, other types take the url of the asset whose id equals visual.asset. Unknown child
        // ids are skipped, and a missing asset gives an empty url.
        val elements = arrayListOf<IllustrateElements>()
        val visuals = arrayListOf<IllustrateStepVisuals>()
        draftModel?.apply {
            // sceneIndex must be a valid path step index in the draft's first body.
            val step = bodys[0].pathSteps[sceneIndex]
            val eleList = mutableListOf<Pair<String, String>>()
            step.children.forEach {
                val visual = this.visuals.firstOrNull { v ->
                    v.id == it
                }
                if (visual != null) {
                    val url = if (visual.type == "text") {
                        visual.text ?: ""
                    } else {
                        val asset = this.assets.firstOrNull { a ->
                            a.id == visual.asset
                        }
                        asset?.url ?: ""
                    }
                    eleList.add(Pair(visual.type, url))
                }
            }
            getVariants(sceneIndex,eleList)?.apply {
                JalvetecLogger.d("使用变体 ${this.textSlot} - ${this.visualSlots}")
                eleList.forEach {
                    // A pair whose slot is missing in the chosen variant produces no element.
                    val slot = when (it.first) {
                        "text" -> {
                            this.textSlot
                        }
                        else -> {
                            this.visualSlots?.getSafeNull(0)
                        }
                    }
                    slot?.apply {
                        val element = IllustrateElements(
                            it.first,
                            it.second,
                            this.bounds,
                            this.transform,
                            this.hAlignment,
                            this.vAlignment,
                            zIndex = this.zIndex
                        )
                        elements.add(element)
                    }
                }
                this.visuals?.apply {
                    visuals.addAll(this)
                }
            }
        }

        // Elements and decorations are ordered by zIndex so later entries draw on top.
        if (elements.size > 1){
            elements.sortBy { it.zIndex }
        }
        if (visuals.size > 1){
            visuals.sortBy { it.zIndex }
        }

        return Pair(elements, visuals)
    }

    /**
     * 根据文字和图片数量获取匹配的变体
     * 只有文字和图片(含视频、gif)数量各为0或1时，才会匹配到文字槽和图片槽与之对应的变体，否则返回null。
     */
    private fun getVariants(index: Int, list: MutableList<Pair<String, String>>): IllustrateVariant? {
        // Types other than text, image, gif and video are counted in neither total. Example: one
        // text and one image picks a variant with both slot kinds; two images match nothing and
        // return null.
        val textCount = list.filter {
            it.first == "text"
        }.size
        val imageCount = list.filter {
            it.first == "image"
                    || it.first == "gif"
                    || it.first == "video"
        }.size
        mTemplateModel?.apply {
            // Variants are read from templateFile.pathSteps; an index past that list gives no
            // variant.
            val overview = this.objects[0].fields.templateFile.pathSteps
            //不限制场景数量时，按路径步骤数量取模来匹配
            val i = if (getMaxSceneLimit() == -1) index % overview.size else index
            // The first variant in template order whose slot shape matches the counts wins.
            overview.getSafeNull(i)?.variants?.forEach {
                when {
                    //文字和图一个
                    it.textSlot != null && !it.visualSlots.isNullOrEmpty() -> {
                        if (textCount == 1 && imageCount == 1) {
                            return it
                        }
                    }
                    //文字一个
                    it.textSlot != null && it.visualSlots.isNullOrEmpty() -> {
                        if (textCount == 1 && imageCount == 0) {
                            return it
                        }
                    }
                    //图1个
                    it.textSlot == null && !it.visualSlots.isNullOrEmpty() -> {
                        if (textCount == 0 && imageCount == 1) {
                            return it
                        }
                    }
                    //没有图文
                    it.textSlot == null && it.visualSlots.isNullOrEmpty() -> {
                        if (textCount == 0 && imageCount == 0) {
                            return it
                        }
                    }
                }
            }
        }
        return null
    }

    //获取模板支持的最大分路场景的数量
    fun getMaxSceneLimit() : Int {
        // As used by the slot and variant lookups, -1 means positions wrap around the template
        // lists; 0 is returned when there is no template.
        return mTemplateModel?.objects?.get(0)?.fields?.templateFile?.properties?.maxPathSteps ?: 0
    }

    fun getTextStyle() : TextStyle? = mTemplateModel?.objects?.get(0)?.fields?.templateFile?.textStyle

    /**
     * Clears all state, including the snapshot, so the next setTemplateModel becomes the restore
     * point again.
     */
    fun release() {
        mTemplateModel = null
        mTempTemplateModel = null
        mTempTemplateId = null
        mTemplateId = ""
        mDraftModel = null
        mDraftId = ""
        mDraftTitle = ""
        mScenes.clear()
        mGlobalVisuals.clear()
    }

    fun getTemplateId() = mTemplateId

    fun getDraftId() = mDraftId

    fun setDraftId(draftId:String){
        mDraftId = draftId
    }

    /**
     * 获取草稿模型
     */
    fun getDraftModel(): IllustrateDraftModel? {
        // Rebuilds a draft from the scenes: a deep copy of the loaded draft keeps its other fields
        // while its visuals, assets and first-body path steps are replaced. Null when no draft is
        // loaded; the first body must exist.
        val draft = mDraftModel?.deepCopy()
        draft?.apply {
            visuals.clear() // visuals清空
            assets.clear()
            bodys[0].pathSteps.clear()
            mScenes.forEachIndexed { sceneIndex, scene ->
                var pathStepId = ""
                val children = arrayListOf<String>()
                scene.elements.forEachIndexed { childIndex, it ->
                    val visualId = "ref_${sceneIndex}_${childIndex}"
                    children.add(visualId)
                    // Non-text elements become an asset holding a random UUID and the url; text
                    // elements get no asset and their url value goes straight into the visual.
                    val assetId: Assets? = if (it.type != "text") {
                        Assets(
                            "asset_${sceneIndex}_${childIndex}",
                            UUID.randomUUID().toString(),
                            it.url
                        )
                    } else {
                        null
                    }
                    val visual = assetId?.let { ids ->
                        IllustrateVisual(visualId, it.type, ids.id, null)
                    } ?: IllustrateVisual(visualId, it.type, null, it.url)
                    assetId?.apply { assets.add(this) }
                    visuals.add(visual)
                }
                pathStepId = "step_$sceneIndex"
                val step = IllustrateStep(pathStepId, children, "")
                bodys[0].pathSteps.add(step)
            }
        }
        return draft
    }

    /**
     *@desc 使用图片模板时候生成的草稿模型
     */
    private fun useImgCreativeIllustrateDraftModel(
        list: List<String>
    ): IllustrateDraftModel {
        //数据结构相关的
        val body = arrayListOf<IllustrateBody>()
        // Builds a draft with one path step per entry in list, each step holding one image visual
        // backed by one asset. Ids are 1-based: the second entry gives step_2, img_2 and asset_2.
        val assets = arrayListOf<Assets>()
        val pathSteps = arrayListOf<IllustrateStep>()
        val visuals = arrayListOf<IllustrateVisual>()

        //生成步骤
        //场景数就是步骤数
        repeat(list.size) {
            pathSteps.add(
                IllustrateStep(
                    "step_${it + 1}",
                    arrayListOf("img_${it + 1}"),
                    ""
                )
            )
        }
        //对应的步骤生成视觉元素
        pathSteps.forEachIndexed { index, step ->
            //填充视觉元素
            visuals.add(
                IllustrateVisual(
                    step.children[0],
                    "image",
                    "asset_${index + 1}"
                )
            )
        }
        //生成项目资源
        visuals.forEachIndexed { index, it ->
            when (it.type) {
                "image" -> {
                    // The asset id is never null here because every visual above was built with
                    // one; the asset stores the string's hashCode and the URL from getRealUrl.
                    assets.add(
                        Assets(
                            it.asset!!,
                            list[index].hashCode().toString(),
                            list[index].getRealUrl()
                        )
                    )
                }
            }
        }
        //生成body
        body.add(
            IllustrateBody(
                "",
                "ppt + ${System.currentTimeMillis()}",
                pathSteps
            )
        )
        // Both time fields hold the current time in whole seconds.
        return IllustrateDraftModel(
            assets,
            body,
            visuals,
            "${System.currentTimeMillis() / 1000}",
            "${System.currentTimeMillis() / 1000}",
            ValueOf.Platform.android,
            1
        )
    }

    /**
     * 获取默认的草稿模型
     */
    private fun getDefaultDraft(context: Context): IllustrateDraftModel {
        // Parses the bundled default draft JSON with Gson; read or parse errors are not caught
        // here.
        val json = FileTools.getStringFromAssets(context, "illustrate/default_draft.json")
        return mGson.fromJson(
                json,
                IllustrateDraftModel::class.java
            )
    }


    /**
     * 获取范例的模版
     */
    private fun getExampleTemplate(context: Context): IllustrateTemplateModel {
        val json = FileTools.getStringFromAssets(context, "illustrate/example_template.json")
        return mGson.fromJson(
                json,
                IllustrateTemplateModel::class.java
            )
    }

    /**
     * Returns the template id named by the draft's first body; null when no draft is loaded or it
     * has no bodies. The template itself is not loaded.
     */
    fun init() : String? {
        return mDraftModel?.let {
            if (it.bodys.isEmpty()){
                return null
            }
            it.bodys.first().templateId
        }
    }
    /**
     * 三种初始化 方式
     */
    //1.默认模板
    fun init(context: Context): String? {
        // Replaces any current draft with the bundled default under an empty draft id.
        setDraftModel("",getDefaultDraft(context))
        return init()
    }

    //2.来自图片模板 PPT
    fun init(list: List<String>): String? {
        // Replaces any current draft with one built from the image list, under an empty draft id.
        setDraftModel("",useImgCreativeIllustrateDraftModel(list))
        return init()
    }

    fun initDefaultTemplate(context: Context) {
        // Goes through setTemplateModel, so the example also becomes the restore snapshot when
        // none is held.
        setTemplateModel("123456789",getExampleTemplate(context))
    }

    /**
     * 获取资源地址
     */
    fun getResourceUrl(url: String,index : Int = -1): String {
        // Checked in order: an existing local file is returned as is; an index of 0 or more, or a
        // URL starting with http in any case, maps to the cache path; any other name is placed
        // under the template base's assets folder, so base "res" or "res/" with "a.png" gives
        // "res/assets/a.png". Without a template the input comes back unchanged.
        if (url.isFileExists()) { //文件本身就存在
            return url
        }
        if (index > -1){
            return CacheMgr.getFileLocalFilePath(url)
        }
        if (url.startsWith("http", true)) {
            return CacheMgr.getFileLocalFilePath(url)
        }
        return mTemplateModel?.let {
            if (it.baseResUrl.endsWith("/")) {
                "${it.baseResUrl}assets/$url"
            } else {
                "${it.baseResUrl}/assets/$url"
            }
        } ?: url
    }

    /**
     * 获取两个相邻场景的距离
     * 距离要按着路径长度计算
     * 本方法计算两个点的直线距离，只用于两个点在同一条直线上，多个点在多条直线上的要按着曲线去测量
     */
    fun getSceneDistance(
        fromScene: IllustrateScene,
        toScene: IllustrateScene
    ): Float {
        // Uses the slot translates set by updateSceneSlots, so the result reflects the latest slot
        // pass.
        val fromXY = fromScene.slots.transform.translate
        val toXY = toScene.slots.transform.translate
        val distance =  getPointDistance(PointF(fromXY.x,fromXY.y),PointF(toXY.x,toXY.y))
        JalvetecLogger.d("场景 ${fromScene.index}和${toScene.index}的距离是${distance}")
        return distance
    }

    /**
     * Euclidean distance: (0,0) to (3,4) gives 5.
     */
    fun getPointDistance(point1: PointF,point2: PointF) : Float{
        val diffX = point2.x - point1.x
        val diffY = point2.y - point1.y
        return sqrt(diffY * diffY + diffX * diffX)
    }
    /**
     * 获取场景中心的坐标，局部坐标
     */
    fun getScenePoint(index: Int): PointF {
        // Returns the scene's stored PointF itself, so changes by the caller alter the scene; an
        // index out of range gives a new origin point.
        val scene = getScene(index)
        scene?.apply {
            return this.localJudgeBean.point
        }
        return PointF(0f, 0f)
    }

    fun getSceneAnimatorTimeMs(fromPointF : PointF,
                               toPointF : PointF,
                               toSceneHeight : Float) : Long{
        // This distance is only logged; the duration comes from calcP.
        val distance = getPointDistance(fromPointF,toPointF)
        val p = calcP(fromPointF, toPointF, toSceneHeight)
        // Duration is ln(3.5 + p) seconds, converted to ms and truncated: distance 300 with height
        // 100 gives p 3, ln 6.5 ≈ 1.872, so 1871 ms; p 0 gives about 1252 ms.
        val time = log((3.5f + p).toDouble(), Math.E)
        JalvetecLogger.d("场景距离${distance},p = $p,time = $time")
        return (time*1000).toLong()
    }

    /**
     * @param point1  上一个场景位置
     * @param point2  下一个场景位置
     * @param height  下一个场景高
     */
    fun calcP(point1: PointF, point2: PointF, height : Float): Float {
        // p is the distance measured in heights of the next scene; a zero height yields an
        // infinite or NaN p.
        val p = getPointDistance(point1, point2)
        return p/height //调整系数
    }
}
