/*
 * Copies an XBlock field by field, letting the caller replace only the id, title, content and
 * updated time, while every other listed value is taken from the source block. The restore helper
 * builds on that copy, giving it the original block's id, non-null text and a fresh update time.
 */
package name.sydalia.think.entity

import java.util.Date

/**
 * Each default argument reads the receiver's own value, so clone() with no arguments repeats the
 * source's values, while clone(newTitle = null) yields a null title.
 */
fun XBlock.clone(
    newBlockId: Long = blockId,
    newTitle: String? = title,
    newContent: String? = content,
    newUpdated: Date? = updated
): XBlock {
    // 未列出的构造参数使用默认值
    return XBlock(
        blockId = newBlockId,
        published = published,
        updated = newUpdated,
        title = newTitle,
        parentId = parentId,
        memoId = memoId,
        memosId = memosId,
        noteId = noteId,
        remoteEtag = remoteEtag,
        remoteMtime = remoteMtime,
        notInHomeForTag = notInHomeForTag,
        content = newContent,
        conver = conver,
        summary = summary,
        hasConsume = hasConsume,
        isTop = isTop,
        topAt = topAt,
        favorite = favorite,
        isRemoved = isRemoved,
        fromImport = fromImport,
        hasTag = hasTag,
        hasLink = hasLink,
        ignoreStatistics = ignoreStatistics,
        favoriteAt = favoriteAt,
        link = link,
        extra = extra,
        storageType = storageType,
        imageJson = imageJson,
        annotationsCount = annotationsCount,
        dislikeCount = dislikeCount,
        linkUrl = linkUrl,
        isArchived = isArchived,
        removedAt = removedAt,
        isShortText = isShortText,
        isHideUrlPreview = isHideUrlPreview,
        hasFullText = hasFullText,
        linkList = linkList,
        backLinkList = backLinkList,
        linkDataList = linkDataList,
        extraEntity = extraEntity,
        box = box,
        notShowCommentLayout = notShowCommentLayout,
        parentBlock = parentBlock
    ).also { clonedBlock ->
        clonedBlock.tagStringList = tagStringList
        // These four values are assigned inside also, after the constructor call, rather than
        // passed as constructor arguments.
        clonedBlock.notations = notations
        clonedBlock.aiProgressMsg = aiProgressMsg
        clonedBlock.tagList = tagList
    }
}

/**
 * A null title or content becomes an empty string, and updated is set to the current time.
 */
fun XBlock.createRestoreVersion(
    originalBlockId: Long,
    restoreTimestamp: String
): XBlock {
    return this.clone(
        newBlockId = originalBlockId,
        newTitle = title ?: "",
        newContent = content ?: "",
        newUpdated = Date()
    )
}
