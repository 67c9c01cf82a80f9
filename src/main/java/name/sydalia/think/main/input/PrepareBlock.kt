/*
 * Builds a new XBlock from the title and body editors and attaches a parent in detail or
 * supplement mode. It then normalizes the content by spacing a trailing tag and prepending the
 * quote, resolves inner links through biLinkRepository and merges them into attachLinks. Finally
 * it posts a BlockEvent. This function stores nothing itself; whatever consumes blockEvents
 * receives the block, its tags and the same attachLinks list.
 */
package name.sydalia.think.main.input

import android.widget.EditText
import io.github.mthli.knife.KnifeText
import name.sydalia.think.AppConstants
import name.sydalia.think.IdGenerator
import name.sydalia.think.DraftComparer
import name.sydalia.think.Logger
import name.sydalia.think.MarkdownUtils
import name.sydalia.think.TextProcessor
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XBlock

/**
 * 从输入框内容构建 XBlock 并发送 BlockEvent
 */
internal suspend fun InputVM.prepareBlock(
	etTitle: EditText,
	etInput: KnifeText,
	isDetailMode: Boolean,
	mParentBlock: XBlock?,
	quoteContent: String,
	imageJson: String?,
	attachLinks: MutableList<Wrap.LinkBlock>
) {
	// Each call creates a fresh block with a new noteId, so the event always describes a new note
	// rather than an edit.
	val xBlock = XBlock().apply { noteId = IdGenerator.next() }

	val inputTitle = etTitle.text.toString()
	val inputContent = TextProcessor.joinLines(TextProcessor.splitLines(etInput.editableText))
	val isSupplement = isDetailMode || supplementState.value != null

	// Sets the title on the block as a side effect and keeps only the joined body text.
	val titleAndContent = Pair(inputTitle, inputContent).let {
		xBlock.title = it.first
		it.second
	}

	val realLines = TextProcessor.splitLines(etInput.editableText)
	val tagList = MarkdownUtils.parseTags(etInput.content)

	if (isDetailMode) {
		xBlock.parentId = mParentBlock?.blockId
		xBlock.parentBlock = mParentBlock
	}

	// Runs after the detail-mode branch, so when both apply, the supplement reference replaces the
	// detail parent.
	if (supplementState.value != null) {
		val ref = supplementState.value?.block
		xBlock.parentId = ref?.blockId
		xBlock.parentBlock = ref
		Logger.forTag(vmTag).log("主页批注笔记  ${ref?.blockId}  content is ${ref?.content} ")
	}

	// Both branches yield body text joined from the editor's lines; the condition only chooses
	// between the earlier join and a fresh one.
	val finalContent = if (isSupplement || !DraftComparer.isSame(inputTitle, inputContent)) {
		TextProcessor.joinLines(realLines)
	} else {
		titleAndContent
	}

	Logger.forTag(vmTag).log("content is $finalContent ")
	var finalContentWithTag = finalContent
	// When the text ends with the last parsed tag, a space is appended unless the suffix is
	// already there, so "idea #x" becomes "idea #x ".
	if (tagList.isNotEmpty() && finalContentWithTag.endsWith(tagList.last())) {
		if (!finalContentWithTag.endsWith(AppConstants.spaceSuffix())) {
			finalContentWithTag += " "
		}
	}

	// The quote is prepended after the tag check, so that check sees only the user's own text.
	if (quoteContent.isNotEmpty()) {
		finalContentWithTag = quoteContent + finalContentWithTag
	}

	xBlock.content = finalContentWithTag

	Logger.forTag(vmTag).log("[图片上传-保存] ========== 准备保存笔记 ==========")
	Logger.forTag(vmTag).log("[图片上传-保存] content 长度: ${finalContentWithTag.length}")
	if (finalContentWithTag.contains("![](") || finalContentWithTag.contains("![上传中](")) {
		Logger.forTag(vmTag).log("[图片上传-保存] content 包含图片标记")
	}
	if (!imageJson.isNullOrEmpty()) {
		Logger.forTag(vmTag).log("[图片上传-保存] imageJson 长度: ${imageJson.length}")
	}

	val contentLinks = mutableListOf<Wrap.LinkBlock>()
	// Only links that queryByLink resolves to a block are kept; unresolved links are dropped.
	MarkdownUtils.parseLinks(finalContentWithTag).forEach { link ->
		val blockLink = biLinkRepository.queryByLink(link)
		Logger.forTag("InnerLink").log("queryByLink: $link blockLink is ${blockLink?.blockId}")
		blockLink?.let { contentLinks.add(Wrap.LinkBlock(link, blockLink)) }
	}
	Logger.forTag("InnerLink").log("prepareBlock1: $attachLinks")
	Logger.forTag("InnerLink").log("content parse Links: $contentLinks")
	// Mutates the caller's list, adding only link blocks it does not already contain by equality.
	contentLinks.forEach { linkBlock ->
		if (attachLinks.contains(linkBlock)) {
			Logger.forTag("InnerLink").log("prepareBlock: 原始列表已包含  ${linkBlock.block.blockId} ")
		} else {
			attachLinks.add(linkBlock)
			Logger.forTag("InnerLink").log("prepareBlock: 原始列表不包含  ${linkBlock.title}  现在添加 ")
		}
	}
	Logger.forTag("InnerLink").log("prepareBlock attachLinks 2: $attachLinks")
	xBlock.hasTag = tagList.isNotEmpty()
	xBlock.hasLink =
		MarkdownUtils.containsWebLink(finalContentWithTag) || MarkdownUtils.containsInnerLink(finalContentWithTag)
	xBlock.imageJson = imageJson

	blockEvents.post(InputVM.BlockEvent(xBlock, tagList, attachLinks))
}
