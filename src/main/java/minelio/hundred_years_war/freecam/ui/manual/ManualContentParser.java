/*
 * Turns a text component with inline image tags into pages of wrapped lines and positioned images.
 * parseContent scans the plain string for tags and wraps the text between them with
 * font.method_1728. Each image reserves a run of blank placeholder lines, and an image that would
 * overflow the current page is pushed to the next page by padding. The combined line list is then
 * cut into pages of maxLinesPerPage. Leading blank lines on each page are removed unless they
 * belong to an image, and image y positions are recomputed relative to the trimmed page.
 */
package minelio.hundred_years_war.freecam.ui.manual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_5481;

/**
 * 手册内容解析器，处理文本和图片的混合渲染与分页
 */
@Environment(EnvType.CLIENT)
public class ManualContentParser {
    /**
     * Matches tags such as "[img|u=name|w=100|dx=-4|dy=2]": the texture name cannot contain '|', w
     * is optional, and dx then dy must follow in that order, each allowing a leading minus sign.
     */
    private static final Pattern IMAGE_PATTERN = Pattern.compile("\\[img\\|u=([^|]+)(?:\\|w=(\\d+))?\\|dx=(-?\\d+)\\|dy=(-?\\d+)\\]");
    private static final int DEFAULT_IMAGE_WIDTH = 64;
    private static final Pattern FORMAT_CODE_PATTERN = Pattern.compile("§[0-9a-fk-or]");
    
    /**
     * 格式代码状态类，用于跟踪当前激活的格式代码
     */
    @Environment(EnvType.CLIENT)
    private static class FormatState {
        private Set<Character> activeFormats = new HashSet<>();
        private Character currentColor = null;  // 当前颜色（0-9, a-f）
        
        public void applyFormatCode(char code) {
            // A colour code replaces the colour and drops stacked styles; 'r' drops both; any
            // other character reaching here is added to the stacked set without being checked.
            if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                // 颜色代码会重置所有其他格式
                activeFormats.clear();
                currentColor = code;
            } else if (code == 'r') {
                // 重置代码清除所有格式
                activeFormats.clear();
                currentColor = null;
            } else {
                // 其他格式代码（k, l, m, n, o）可以叠加
                activeFormats.add(code);
            }
        }
        
        public String getFormatPrefix() {
            StringBuilder prefix = new StringBuilder();
            if (currentColor != null) {
                prefix.append("§").append(currentColor);
            }
            // The colour is emitted first, then styles in HashSet order: after 'c' then 'l' the
            // prefix is "§c§l", but several styles may come out in any order.
            for (char format : activeFormats) {
                prefix.append("§").append(format);
            }
            return prefix.toString();
        }
        
        public FormatState copy() {
            FormatState copy = new FormatState();
            // Gives the copy its own set, so later codes applied to one state do not change the
            // other.
            copy.activeFormats = new HashSet<>(this.activeFormats);
            copy.currentColor = this.currentColor;
            return copy;
        }
        
        public boolean hasActiveFormats() {
            return currentColor != null || !activeFormats.isEmpty();
        }
    }
    
    /**
     * Always returns at least one page; lineHeight converts image heights to line counts and line
     * indices to y positions.
     */
    public static List<ManualPage> parseContent(class_2561 content, int width, class_327 font, int maxLinesPerPage, int lineHeight) {
        List<ManualPage> pages = new ArrayList<>();
        List<class_5481> allLines = new ArrayList<>();
        Map<Integer, List<ManualImage>> imageMap = new HashMap<>();
        String fullText = content.getString();

        Matcher matcher = IMAGE_PATTERN.matcher(fullText);
        int lastMatchEnd = 0;

        while (matcher.find()) {
            // Each segment between tags is wrapped on its own, so text just after an image always
            // starts on a fresh line.
            String textBefore = fullText.substring(lastMatchEnd, matcher.start());
            addTextToLines(textBefore, width, font, allLines);

            String textureName = matcher.group(1);
            // Without a w value the image takes the full page width passed in.
            int imgWidth = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : width;
            int dx = Integer.parseInt(matcher.group(3));
            int dy = Integer.parseInt(matcher.group(4));
            
            // 1. 创建ManualImage
            ManualImage image = ManualImage.createWithLineHeight(textureName, lineHeight, 1, dx, dy, imgWidth);
            // The image is created with a line count of 1; the number of placeholder lines
            // actually reserved comes from getCalculatedLines.
            int calculatedLines = image.getCalculatedLines(lineHeight);

            // 2. 预换页逻辑
            int currentLineInPage = allLines.size() % maxLinesPerPage;
            // Example: with 10 lines per page, 7 used and an image needing 5, 7+5 > 10, so 3 blank
            // lines finish the page. At the start of a page nothing is padded, so an image taller
            // than a page runs across pages.
            if (currentLineInPage > 0 && (currentLineInPage + calculatedLines > maxLinesPerPage)) {
                // 当前页放不下图像时，用空行填满本页，使图像从下一页开始
                while (allLines.size() % maxLinesPerPage != 0) {
                    allLines.add(class_5481.field_26385);
                }
            }

            // 3. 添加图片和占位符行
            int imageStartLine = allLines.size();
            // Images are keyed by the absolute index of their first placeholder line, which is
            // also where the padding above guarantees they begin.
            imageMap.computeIfAbsent(imageStartLine, k -> new ArrayList<>()).add(image);
            for (int i = 0; i < calculatedLines; i++) {
                allLines.add(class_5481.field_26385);
            }
            
            // Text after the tag is taken from this point, so the tag itself never appears in the
            // output lines.
            lastMatchEnd = matcher.end();
        }

        String remainingText = fullText.substring(lastMatchEnd);
        addTextToLines(remainingText, width, font, allLines);

        int totalLines = allLines.size();
        // Empty content, or content that wraps to no lines, still yields one blank page.
        if (totalLines == 0) {
            pages.add(new ManualPage(new ArrayList<>(), new ArrayList<>(), lineHeight));
            return pages;
        }

        // Ceiling division: 23 lines at 10 per page gives 3 pages, the last holding 3 lines.
        int pageCount = (int) Math.ceil((double) totalLines / maxLinesPerPage);
        if (pageCount == 0) pageCount = 1;

        // 4. 逐页构建
        for (int i = 0; i < pageCount; i++) {
            int startLineOfPage = i * maxLinesPerPage;
            int endLineOfPage = Math.min(startLineOfPage + maxLinesPerPage, totalLines);
            
            List<class_5481> pageLinesSource = allLines.subList(startLineOfPage, endLineOfPage);
            // 复制subList，以便下面裁剪页首空行
            List<class_5481> finalPageLines = new ArrayList<>(pageLinesSource);
            
            int trimmedLines = 0;
            // Removes leading entries identical to field_26385, the filler used for padding and
            // placeholders, but stops at the first one that lies inside an image's reserved lines
            // so the image keeps its space.
            while (!finalPageLines.isEmpty() && finalPageLines.get(0) == class_5481.field_26385) {
                int absoluteLineIndex = startLineOfPage + trimmedLines;
                if (isLineImagePlaceholder(absoluteLineIndex, imageMap, lineHeight)) {
                    break;
                }
                finalPageLines.remove(0);
                trimmedLines++;
            }

            List<ManualImage> pageImages = new ArrayList<>();
            // HashMap iteration order decides the order of images within a page, not their order
            // in the text.
            for (Map.Entry<Integer, List<ManualImage>> entry : imageMap.entrySet()) {
                int imageAbsoluteStartLine = entry.getKey();
                if (imageAbsoluteStartLine >= startLineOfPage && imageAbsoluteStartLine < endLineOfPage) {
                    int imageLineInPage = imageAbsoluteStartLine - startLineOfPage;
                    int finalImageLine = imageLineInPage - trimmedLines;

                    if (finalImageLine < 0) continue;

                    for (ManualImage templateImage : entry.getValue()) {
                        int finalY = finalImageLine * lineHeight + templateImage.getOffsetY();
                        // A new image is built per page from the stored one, carrying over the
                        // stored one's calculated line count rather than the initial 1.
                        ManualImage finalImage = ManualImage.createWithLineHeight(
                                templateImage.getTextureName(),
                                lineHeight,
                                templateImage.getCalculatedLines(lineHeight),
                                templateImage.getOffsetX(),
                                finalY,
                                templateImage.getWidth()
                        );
                        pageImages.add(finalImage);
                    }
                }
            }
            
            ManualPage page = new ManualPage(finalPageLines, pageImages, lineHeight);
            pages.add(page);
        }
        return pages;
    }

    /**
     * Checks every image start line and uses the first image at each start to measure its span; a
     * line counts if it falls in [start, start + lines).
     */
    private static boolean isLineImagePlaceholder(int lineIndex, Map<Integer, List<ManualImage>> imageMap, int lineHeight) {
        for (Map.Entry<Integer, List<ManualImage>> entry : imageMap.entrySet()) {
            int imageStartLine = entry.getKey();
            if (lineIndex >= imageStartLine) {
                if (!entry.getValue().isEmpty()) {
                    ManualImage image = entry.getValue().get(0);
                    int calculatedLines = image.getCalculatedLines(lineHeight);
                    if (lineIndex < imageStartLine + calculatedLines) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private static void addTextToLines(String text, int width, class_327 font, List<class_5481> lines) {
        // Null or empty segments, such as text between two adjacent tags, add no lines.
        if (text == null || text.isEmpty()) {
            return;
        }
        
        List<class_5481> wrappedLines = font.method_1728(class_2561.method_43470(text), width);
        lines.addAll(wrappedLines);
    }
    
    private static List<ImageEntry> findImages(String text) {
        List<ImageEntry> images = new ArrayList<>();
        Matcher matcher = IMAGE_PATTERN.matcher(text);
        
        while (matcher.find()) {
            String textureName = matcher.group(1);
            // Unlike parseContent, a missing w here becomes 0 rather than the page width.
            int width = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
            int offsetX = Integer.parseInt(matcher.group(3));
            int offsetY = Integer.parseInt(matcher.group(4));
            
            // startIndex and endIndex are the tag's character offsets in the scanned text, end
            // exclusive as given by the matcher.
            images.add(new ImageEntry(textureName, width, offsetX, offsetY, matcher.start(), matcher.end()));
        }
        
        return images;
    }
    
    @Environment(EnvType.CLIENT)
    private static class ImageEntry {
        String textureName;
        int width;
        int calculatedLines;
        int offsetX;
        int offsetY;
        int startIndex;
        int endIndex;
        int lineNumber;       // 图片占据的第一行（绝对行号）
        int pageIndex;        // 图片所在的页码
        int offsetLineInPage; // 图片在页内的起始行
        boolean wasMovedToNextPage; // 是否被移动到下一页
        int pageBreakLines;   // 需要增加的页尾空行数
        
        ImageEntry(String textureName, int width, int offsetX, int offsetY, int startIndex, int endIndex) {
            this.textureName = textureName;
            this.width = width;
            // Only the tag fields are taken from the constructor arguments; the line and page
            // fields start at fixed values, with lineNumber set to -1.
            this.calculatedLines = 1;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.lineNumber = -1;
            this.pageIndex = 0;
            this.offsetLineInPage = 0;
            this.wasMovedToNextPage = false;
            this.pageBreakLines = 0;
        }
    }
}
