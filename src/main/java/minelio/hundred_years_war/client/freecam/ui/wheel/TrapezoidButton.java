/*
 * Draws a ring-slice button and reacts to clicks on it; the slice lies between two radii and two
 * angles around a fixed center. The constructor converts the angles to radians and wraps the label
 * to fit the band. setAlpha rescales the fill colors from fixed bases. renderWidget then fills a
 * straight-edged quad, draws a thin border around it and draws a scaled label, in that order, so
 * the text lies on top. Hit testing uses the true curved slice in polar coordinates, and
 * mouseClicked runs the press callback when that test passes.
 */
package minelio.hundred_years_war.client.freecam.ui.wheel;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class TrapezoidButton extends AbstractWidget {
    /**
     * Center of the ring in GUI pixels; every vertex, label position and hit test is measured from
     * it.
     */
    private final int cx, cy;
    /**
     * Radii bound the band in pixels. a0 and a1 are the start and end angles in radians, measured
     * clockwise on screen because GUI y grows downward. a1 may be below a0 when the slice wraps
     * past zero.
     */
    private final float innerR, outerR, a0, a1;
    /**
     * Current fill colors with alpha already scaled by alphaFactor; updateColors recomputes both
     * from the base constants.
     */
    private int normalColor;
    private int hoverColor;
    private final MultiLineLabel ml;
    private int textColor = 0xFFFFFF;
    private int borderColor = 0xFF404040;
    private final Runnable onPress;
    /**
     * Opacity multiplier in 0..1 applied to fill, border and label; below 0.1 the button also
     * stops reacting to the mouse.
     */
    private float alphaFactor = 1.0F;
    private static final float LABEL_SCALE = 0.9F;
    private static final float LABEL_MAX_WIDTH_RATIO = 0.55F;
    /**
     * Unscaled line spacing passed to the label renderer; it is multiplied by LABEL_SCALE when
     * centering vertically.
     */
    private static final int LABEL_LINE_HEIGHT = 9;
    // 未缩放透明度的基础颜色
    private static final int BASE_NORMAL_COLOR = 0x80202020;
    private static final int BASE_HOVER_COLOR = 0xB0505050;

    public TrapezoidButton(int cx, int cy, float innerR, float outerR, float startDeg, float endDeg, Component label, Runnable onPress) {
        // The widget box is the whole circle's bounding square, not the slice. For cx=100, cy=100
        // and outerR=60 it is x=40, y=40, 120 by 120, so slices of one ring share a box and only
        // isMouseOver tells them apart.
        super((int)(cx - outerR), (int)(cy - outerR), (int)(outerR * 2), (int)(outerR * 2), label);
        this.cx = cx; this.cy = cy;
        this.innerR = innerR; this.outerR = outerR;
        this.a0 = (float) Math.toRadians(startDeg);
        this.a1 = (float) Math.toRadians(endDeg);

        this.normalColor = BASE_NORMAL_COLOR;
        this.hoverColor = BASE_HOVER_COLOR;

        // Wrap width is in unscaled font pixels, and dividing by LABEL_SCALE makes the drawn text
        // about 55% of the band width. With innerR=20 and outerR=60, 40*0.55/0.9 truncates to 24.
        int maxLineWidth = (int)(((outerR - innerR) * LABEL_MAX_WIDTH_RATIO) / LABEL_SCALE);
        this.ml = MultiLineLabel.create(Minecraft.getInstance().font, label, maxLineWidth);
        this.onPress = onPress;
    }

    /**
     * updateColors always starts from the base colors, so repeated calls replace the fade rather
     * than compound it.
     */
    public void setAlpha(float alpha) { this.alphaFactor = Mth.clamp(alpha, 0.0F, 1.0F); updateColors(); }
    public void setTextColor(int color) { this.textColor = color; }
    public void setBorderColor(int color) { this.borderColor = color; }

    private void updateColors() {
        // Only the alpha byte is scaled and RGB is kept. At alpha 0.5 the normal alpha 0x80 (128)
        // becomes 64, giving 0x40202020, and the hover alpha 0xB0 (176) becomes 88.
        int na = (BASE_NORMAL_COLOR >> 24) & 0xFF; int ha = (BASE_HOVER_COLOR >> 24) & 0xFF;
        na = (int)(na * alphaFactor); ha = (int)(ha * alphaFactor);
        normalColor = (na << 24) | (BASE_NORMAL_COLOR & 0x00FFFFFF);
        hoverColor = (ha << 24) | (BASE_HOVER_COLOR & 0x00FFFFFF);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        boolean hovered = isMouseOver(mx, my);
        int fillColor = hovered ? hoverColor : normalColor;
        int bc = borderColor;
        // The border is faded each frame from borderColor rather than stored, so setBorderColor
        // and setAlpha may be called in either order. 0xFF404040 at 0.5 gets alpha 127. The border
        // is skipped only when the whole scaled value is zero.
        if (alphaFactor < 1.0F) { int ba = (bc >> 24) & 0xFF; ba = (int)(ba * alphaFactor); bc = (ba << 24) | (bc & 0x00FFFFFF); }

        // 填充梯形
        fillTrapezoid(g, fillColor);

        // 边框（1px）
        if (bc != 0) drawBorderAll(g, 1.0F, bc);

        // 文本
        drawLabel(g);
    }

    private void fillTrapezoid(GuiGraphics g, int fillColor) {
        // Corners run inner-start, outer-start, outer-end, inner-end. For center (100,100), radii
        // 20 and 60 and angles 0° to 90° they are (120,100), (160,100), (100,160) and (100,120).
        // The edges between them are straight, so the shape is a quad, not a curved slice.
        float[] xs = new float[]{
                cx + innerR * Mth.cos(a0), cx + outerR * Mth.cos(a0),
                cx + outerR * Mth.cos(a1), cx + innerR * Mth.cos(a1)
        };
        float[] ys = new float[]{
                cy + innerR * Mth.sin(a0), cy + outerR * Mth.sin(a0),
                cy + outerR * Mth.sin(a1), cy + innerR * Mth.sin(a1)
        };

        var pose = g.pose();
        var mat = pose.last().pose();

        // 关键：取消深度测试，并启用混合
        RenderSystem.disableDepthTest();
        // Blending lets the translucent base colors show through. Depth testing stays off here;
        // only drawBorderAll switches it back on at its end.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Unpack ARGB into the 0..1 floats the vertex color takes.
        float a = ((fillColor >> 24) & 0xFF) / 255f;
        float r = ((fillColor >> 16) & 0xFF) / 255f;
        float g2 = ((fillColor >> 8) & 0xFF) / 255f;
        float b = (fillColor & 0xFF) / 255f;

        var buf = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // 关闭背面剔除，避免因朝向导致被裁剪
        RenderSystem.disableCull();

        // The two triangles share the diagonal from corner 0 to corner 2 and together cover the
        // quad.
        buf.addVertex(mat, xs[0], ys[0], 0f).setColor(r, g2, b, a);
        buf.addVertex(mat, xs[1], ys[1], 0f).setColor(r, g2, b, a);
        buf.addVertex(mat, xs[2], ys[2], 0f).setColor(r, g2, b, a);

        buf.addVertex(mat, xs[0], ys[0], 0f).setColor(r, g2, b, a);
        buf.addVertex(mat, xs[2], ys[2], 0f).setColor(r, g2, b, a);
        buf.addVertex(mat, xs[3], ys[3], 0f).setColor(r, g2, b, a);

        BufferUploader.drawWithShader(buf.buildOrThrow());
    }


    private void drawBorderAll(GuiGraphics g, float t, int color) {
        var pose = g.pose();
        var mat = pose.last().pose();

        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.disableCull();

        float a = ((color >> 24) & 0xFF) / 255f;
        float r = ((color >> 16) & 0xFF) / 255f;
        float gr = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        // Both bands grow away from the fill by t, so the border never covers it. With t=1 and
        // radii 20 and 60 the bands span 19..20 and 60..61.
        float rOut = outerR + t, rIn = innerR - t;

        // Each band is a four-vertex strip between the two angles, so it follows the straight
        // chord of the fill, not the arc.
        var vb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        vb.addVertex(mat, cx + rOut * Mth.cos(a0), cy + rOut * Mth.sin(a0), 0).setColor(r, gr, b, a);
        vb.addVertex(mat, cx + outerR * Mth.cos(a0), cy + outerR * Mth.sin(a0), 0).setColor(r, gr, b, a);
        vb.addVertex(mat, cx + rOut * Mth.cos(a1), cy + rOut * Mth.sin(a1), 0).setColor(r, gr, b, a);
        vb.addVertex(mat, cx + outerR * Mth.cos(a1), cy + outerR * Mth.sin(a1), 0).setColor(r, gr, b, a);
        BufferUploader.drawWithShader(vb.buildOrThrow());

        vb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        vb.addVertex(mat, cx + innerR * Mth.cos(a0), cy + innerR * Mth.sin(a0), 0).setColor(r, gr, b, a);
        vb.addVertex(mat, cx + rIn * Mth.cos(a0), cy + rIn * Mth.sin(a0), 0).setColor(r, gr, b, a);
        vb.addVertex(mat, cx + innerR * Mth.cos(a1), cy + innerR * Mth.sin(a1), 0).setColor(r, gr, b, a);
        vb.addVertex(mat, cx + rIn * Mth.cos(a1), cy + rIn * Mth.sin(a1), 0).setColor(r, gr, b, a);
        BufferUploader.drawWithShader(vb.buildOrThrow());

        vb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        // Each straight side strip spans the full border thickness from rIn to rOut, so the
        // corners meet the arc strips without gaps, and lies t pixels outside its side edge.
        vb.addVertex(mat, cx + rOut * Mth.cos(a0), cy + rOut * Mth.sin(a0), 0).setColor(r, gr, b, a);
        vb.addVertex(mat, cx + rIn * Mth.cos(a0), cy + rIn * Mth.sin(a0), 0).setColor(r, gr, b, a);
        // (sin a0, -cos a0) is the radial direction turned a quarter toward smaller angles. At
        // a0=0 it offsets by (0,-t), which is t pixels up on screen.
        vb.addVertex(mat, cx + rOut * Mth.cos(a0) + t * Mth.sin(a0), cy + rOut * Mth.sin(a0) - t * Mth.cos(a0), 0).setColor(r, gr, b, a);
        vb.addVertex(mat, cx + rIn * Mth.cos(a0) + t * Mth.sin(a0), cy + rIn * Mth.sin(a0) - t * Mth.cos(a0), 0).setColor(r, gr, b, a);
        BufferUploader.drawWithShader(vb.buildOrThrow());

        vb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        vb.addVertex(mat, cx + rOut * Mth.cos(a1), cy + rOut * Mth.sin(a1), 0).setColor(r, gr, b, a);
        vb.addVertex(mat, cx + rIn * Mth.cos(a1), cy + rIn * Mth.sin(a1), 0).setColor(r, gr, b, a);
        // The end side is offset the opposite way, toward larger angles.
        vb.addVertex(mat, cx + rOut * Mth.cos(a1) - t * Mth.sin(a1), cy + rOut * Mth.sin(a1) + t * Mth.cos(a1), 0).setColor(r, gr, b, a);
        vb.addVertex(mat, cx + rIn * Mth.cos(a1) - t * Mth.sin(a1), cy + rIn * Mth.sin(a1) + t * Mth.cos(a1), 0).setColor(r, gr, b, a);
        BufferUploader.drawWithShader(vb.buildOrThrow());

        // Restores depth test and culling and turns blending off once both the fill and the border
        // are drawn.
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /**
     * Draws a band of the given thickness centered on the radial line at angle, from radius r0 to
     * r1; (px,py) is half the thickness along the perpendicular. It sets no shader, blend or depth
     * state itself and draws with whatever is current.
     */
    private void drawRadialEdge(GuiGraphics g, float angle, float thickness, int color, float r0, float r1) {
        float sin = Mth.sin(angle), cos = Mth.cos(angle);
        float px = -sin * thickness * 0.5f, py = cos * thickness * 0.5f;
        PoseStack ps = g.pose(); Matrix4f m = ps.last().pose();
        float a = ((color >> 24) & 0xFF) / 255f, r = ((color >> 16) & 0xFF) / 255f, gg = ((color >> 8) & 0xFF) / 255f, b = (color & 0xFF) / 255f;
        RenderSystem.disableCull();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        bb.addVertex(m, cx + r0 * cos - px, cy + r0 * sin - py, 0.0F).setColor(r, gg, b, a);
        bb.addVertex(m, cx + r0 * cos + px, cy + r0 * sin + py, 0.0F).setColor(r, gg, b, a);
        bb.addVertex(m, cx + r1 * cos - px, cy + r1 * sin - py, 0.0F).setColor(r, gg, b, a);
        bb.addVertex(m, cx + r1 * cos + px, cy + r1 * sin + py, 0.0F).setColor(r, gg, b, a);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    private void drawLabel(GuiGraphics g) {
        if (ml.getLineCount() == 0) return;

        // Sweep from a0 to a1, adding a full turn when the slice wraps past zero. For 330° to 90°
        // the sweep is 120° and mid is 390°, which the next line brings back to 30°.
        float delta = (a1 >= a0) ? (a1 - a0) : (a1 + (float)(Math.PI * 2) - a0);
        float mid = a0 + delta / 2.0F;
        if (mid > Math.PI * 2) mid -= (float)(Math.PI * 2);
        // The label sits on the middle radius of the band.
        float r = (innerR + outerR) / 2.0F;

        int tx = (int)(cx + r * Mth.cos(mid));
        // ty is the top of the text block, chosen so the block is centered. Two lines give 2*9*0.9
        // = 16.2, placing the top 8.1 pixels above the midpoint.
        float scaledTotalHeight = ml.getLineCount() * LABEL_LINE_HEIGHT * LABEL_SCALE;
        int ty = (int)(cy + r * Mth.sin(mid) - scaledTotalHeight / 2.0F);

        if (alphaFactor < 1.0F) {
            // The current shader alpha is multiplied by alphaFactor and put back afterwards, which
            // fades text whose own color carries no fade.
            float a = RenderSystem.getShaderColor()[3];
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, a * alphaFactor);
            renderScaledLabel(g, tx, ty);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, a);
        } else {
            renderScaledLabel(g, tx, ty);
        }
    }

    private void renderScaledLabel(GuiGraphics g, int x, int y) {
        var pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0F);
        pose.scale(LABEL_SCALE, LABEL_SCALE, 1.0F);
        // renderCentered centers each line on x=0, which the translate maps to tx.
        ml.renderCentered(g, 0, 0, LABEL_LINE_HEIGHT, textColor);

        // 把缓冲区立刻绘制掉
        g.flush();

        // The flush above runs before drawLabel restores the shader color, so the queued glyphs
        // draw with the faded alpha and the current scale.
        pose.popPose();
    }

    // 调试角点
    private void drawVertexMarkers(GuiGraphics g) {
        float[] xs = new float[]{
                cx + innerR * Mth.cos(a0), cx + outerR * Mth.cos(a0), cx + outerR * Mth.cos(a1), cx + innerR * Mth.cos(a1)
        };
        float[] ys = new float[]{
                cy + innerR * Mth.sin(a0), cy + outerR * Mth.sin(a0), cy + outerR * Mth.sin(a1), cy + innerR * Mth.sin(a1)
        };
        // Marks each corner with a 4-pixel square, colored by corner index in the order
        // fillTrapezoid uses.
        int s = 4;
        int[] c = new int[]{0xFFFF0000,0xFF00FF00,0xFF0000FF,0xFFFFFF00};
        for (int i = 0; i < 4; i++) {
            int x = (int)xs[i] - s/2, y = (int)ys[i] - s/2;
            g.fill(x, y, x + s, y + s, c[i]);
        }
    }

    @Override public boolean isMouseOver(double mx, double my) {
        // Nearly invisible buttons ignore the mouse. This also blocks clicks, since mouseClicked
        // relies on this test.
        if (alphaFactor < 0.1F) return false;
        double dx = mx - cx, dy = my - cy, r = Math.hypot(dx, dy);
        // The ring test uses the true circles, so the hit area is the curved slice, slightly
        // larger than the straight-edged quad that is drawn.
        if (r < innerR || r > outerR) return false;
        // atan2 is shifted into 0..2π so it can be compared with a0 and a1, which match it only
        // when they lie in that range too.
        double ang = Math.atan2(dy, dx); if (ang < 0) ang += Math.PI * 2;
        // a0 >= a1 means the slice wraps through zero. For 330° to 90°, a pointer at 10° passes
        // because it is at most a1.
        if (a0 < a1) return ang >= a0 && ang <= a1;
        else return ang >= a0 || ang <= a1;
    }
    @Override protected void updateWidgetNarration(NarrationElementOutput out) { this.defaultButtonNarrationText(out); }
    /**
     * Plays the click sound and runs the callback; mouseClicked below does the same work directly,
     * without calling this.
     */
    @Override public void onClick(double mx, double my) { this.playDownSound(Minecraft.getInstance().getSoundManager()); if (onPress != null) onPress.run(); }
    @Override public boolean mouseClicked(double mx, double my, int button) {
        // Any mouse button triggers the press, and returning true consumes the click.
        if (!this.active || !this.visible || !isMouseOver(mx, my)) return false;
        this.playDownSound(Minecraft.getInstance().getSoundManager());
        if (onPress != null) onPress.run();
        return true;
    }
}
