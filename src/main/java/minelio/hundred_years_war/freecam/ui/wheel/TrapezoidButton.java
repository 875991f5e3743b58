/*
 * Draws a clickable ring-segment button for a radial wheel and routes clicks on it to a callback.
 * The constructor turns the start and end angles into radians, sets the fill colors and wraps the
 * label once. Rendering fills the four-corner shape, outlines it and centres the label inside it.
 * method_25350 sets a fade factor that dims fill, border and label and turns off hover and clicks
 * below 0.1. Hit tests use the true annulus and angle range rather than the drawn straight-edged
 * outline.
 */
package minelio.hundred_years_war.freecam.ui.wheel;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5489;
import net.minecraft.class_6382;
import net.minecraft.class_757;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public class TrapezoidButton extends class_339 {
   /**
    * Centre of the wheel in screen pixels; every corner, hit test and label position is measured
    * from here.
    */
   private final int cx;
   private final int cy;
   private final float innerR;
   private final float outerR;
   /**
    * Start and end angles in radians; a0 may exceed a1, which the hit test and label code treat as
    * a segment that wraps through angle zero.
    */
   private final float a0;
   private final float a1;
   /**
    * Current fill colors, recomputed from the base colors by updateColors whenever the fade factor
    * changes.
    */
   private int normalColor;
   private int hoverColor;
   /**
    * Unfaded originals kept apart so that repeated fades always scale from full alpha rather than
    * compounding.
    */
   private final int baseNormalColor;
   private final int baseHoverColor;
   private final class_5489 ml;
   private final Runnable onPress;

   /**
    * Fade multiplier in the range 0 to 1; it scales fill, border and label alpha and gates hit
    * testing.
    */
   private float alphaFactor = 1.0F;

   public TrapezoidButton(int cx, int cy, float innerR, float outerR, float startDeg, float endDeg, class_2561 label, Runnable onPress) {
      // The widget box is a square of side 2*outerR centred on the wheel, e.g. cx=100, outerR=40
      // gives x=60 and width 80.
      super((int)((float)cx - outerR), (int)((float)cy - outerR), (int)(outerR * 2.0F), (int)(outerR * 2.0F), label);
      this.cx = cx;
      this.cy = cy;
      this.innerR = innerR;
      this.outerR = outerR;
      this.a0 = (float)Math.toRadians((double)startDeg);
      this.a1 = (float)Math.toRadians((double)endDeg);
      // Both fills carry alpha 0xC0 (192); the hover color is the normal one plus 0x303030 in RGB,
      // a lighter grey.
      this.normalColor = -1073741824;
      this.hoverColor = -1070583760;
      this.baseNormalColor = this.normalColor;
      this.baseHoverColor = this.hoverColor;
      // Wrap width is 60% of the ring thickness, e.g. innerR=40 and outerR=100 allow 36 pixels per
      // line; the lines are built once here and never rebuilt.
      int maxLineWidth = (int)((outerR - innerR) * 0.6F);
      this.ml = class_5489.method_30890(class_310.method_1551().field_1772, label, maxLineWidth);
      this.onPress = onPress;
   }

   /**
    * Clamps the fade (1.4 becomes 1.0, -0.2 becomes 0.0) and immediately refreshes the fill colors
    * so the next frame uses them.
    */
   public void method_25350(float alpha) {
      this.alphaFactor = class_3532.method_15363(alpha, 0.0F, 1.0F);
      this.updateColors();
   }

   // Scales the alpha channel of the base fill colors by the current fade factor.
   private void updateColors() {
      // Only the top alpha byte is scaled and the low 24 RGB bits are kept, e.g. alpha 192 at
      // factor 0.5 becomes 96.
      int normalAlpha = this.baseNormalColor >> 24 & 255;
      int hoverAlpha = this.baseHoverColor >> 24 & 255;
      normalAlpha = (int)((float)normalAlpha * this.alphaFactor);
      hoverAlpha = (int)((float)hoverAlpha * this.alphaFactor);
      this.normalColor = normalAlpha << 24 | this.baseNormalColor & 16777215;
      this.hoverColor = hoverAlpha << 24 | this.baseHoverColor & 16777215;
   }

   public void method_48579(class_332 g, int mouseX, int mouseY, float partialTicks) {
      // Hover uses the custom method_25405 below, so the highlight follows the ring shape, not the
      // square box.
      boolean hovered = this.method_25405((double)mouseX, (double)mouseY);
      int fillColor = hovered ? this.hoverColor : this.normalColor;
      // Border starts as opaque white (-1); fading scales its alpha the same way, e.g. factor 0.5
      // gives 127.
      int borderColor = -1;
      if (this.alphaFactor < 1.0F) {
         int borderAlpha = borderColor >> 24 & 255;
         borderAlpha = (int)((float)borderAlpha * this.alphaFactor);
         borderColor = borderAlpha << 24 | borderColor & 16777215;
      }

      // Fill must come before the border because drawBorderAll ends by re-enabling depth test and
      // culling and disabling blend, undoing the state fillTrapezoid leaves behind.
      this.fillTrapezoid(g, fillColor);
      if (borderColor != 0) {
         this.drawBorderAll(g, 1.0F, borderColor);
      }

      this.drawLabel(g);
   }

   /**
    * Joins the corners with straight chords, so the outer edge is flat rather than an arc.
    */
   private void fillTrapezoid(class_332 g, int fillColor) {
      // Corner order is inner at a0, outer at a0, outer at a1, inner at a1; the same order is used
      // by drawVertexMarkers.
      float[] xs = new float[]{(float)this.cx + this.innerR * class_3532.method_15362(this.a0), (float)this.cx + this.outerR * class_3532.method_15362(this.a0), (float)this.cx + this.outerR * class_3532.method_15362(this.a1), (float)this.cx + this.innerR * class_3532.method_15362(this.a1)};
      float[] ys = new float[]{(float)this.cy + this.innerR * class_3532.method_15374(this.a0), (float)this.cy + this.outerR * class_3532.method_15374(this.a0), (float)this.cy + this.outerR * class_3532.method_15374(this.a1), (float)this.cy + this.innerR * class_3532.method_15374(this.a1)};
      class_4587 poseStack = g.method_51448();
      Matrix4f matrix = poseStack.method_23760().method_23761();
      RenderSystem.disableDepthTest();
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.setShader(class_757::method_34540);
      // Unpacks the ARGB int into 0–1 floats for the per-vertex color.
      float alpha = (float)(fillColor >> 24 & 255) / 255.0F;
      float red = (float)(fillColor >> 16 & 255) / 255.0F;
      float green = (float)(fillColor >> 8 & 255) / 255.0F;
      float blue = (float)(fillColor & 255) / 255.0F;
      class_287 bufferBuilder = class_289.method_1348().method_1349();
      // Culling is off so the triangles show whichever way round the corners wind.
      RenderSystem.disableCull();
      bufferBuilder.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
      // Six vertices emit the quad as two triangles, 0-1-2 and 0-2-3, sharing the 0–2 diagonal.
      bufferBuilder.method_22918(matrix, xs[0], ys[0], 0.0F).method_22915(red, green, blue, alpha).method_1344();
      bufferBuilder.method_22918(matrix, xs[1], ys[1], 0.0F).method_22915(red, green, blue, alpha).method_1344();
      bufferBuilder.method_22918(matrix, xs[2], ys[2], 0.0F).method_22915(red, green, blue, alpha).method_1344();
      bufferBuilder.method_22918(matrix, xs[0], ys[0], 0.0F).method_22915(red, green, blue, alpha).method_1344();
      bufferBuilder.method_22918(matrix, xs[2], ys[2], 0.0F).method_22915(red, green, blue, alpha).method_1344();
      bufferBuilder.method_22918(matrix, xs[3], ys[3], 0.0F).method_22915(red, green, blue, alpha).method_1344();
      class_286.method_43433(bufferBuilder.method_1326());
   }

   /**
    * Outlines the shape with four strips: an outer band from outerR to outerR+thickness, an inner
    * band from innerR-thickness to innerR, and one strip along each radial side.
    */
   private void drawBorderAll(class_332 g, float thickness, int color) {
      class_4587 poseStack = g.method_51448();
      Matrix4f matrix = poseStack.method_23760().method_23761();
      RenderSystem.disableDepthTest();
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.setShader(class_757::method_34540);
      RenderSystem.disableCull();
      float alpha = (float)(color >> 24 & 255) / 255.0F;
      float red = (float)(color >> 16 & 255) / 255.0F;
      float green = (float)(color >> 8 & 255) / 255.0F;
      float blue = (float)(color & 255) / 255.0F;
      class_287 buffer = class_289.method_1348().method_1349();
      float outerR2 = this.outerR + thickness;
      // Each strip alternates thicker and thinner radius at the same angle, so its four points
      // pair up across the strip's width.
      buffer.method_1328(class_293.class_5596.field_27380, class_290.field_1576);
      buffer.method_22918(matrix, (float)this.cx + outerR2 * class_3532.method_15362(this.a0), (float)this.cy + outerR2 * class_3532.method_15374(this.a0), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + this.outerR * class_3532.method_15362(this.a0), (float)this.cy + this.outerR * class_3532.method_15374(this.a0), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + outerR2 * class_3532.method_15362(this.a1), (float)this.cy + outerR2 * class_3532.method_15374(this.a1), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + this.outerR * class_3532.method_15362(this.a1), (float)this.cy + this.outerR * class_3532.method_15374(this.a1), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      class_286.method_43433(buffer.method_1326());
      float innerR2 = this.innerR - thickness;
      buffer.method_1328(class_293.class_5596.field_27380, class_290.field_1576);
      buffer.method_22918(matrix, (float)this.cx + this.innerR * class_3532.method_15362(this.a0), (float)this.cy + this.innerR * class_3532.method_15374(this.a0), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + innerR2 * class_3532.method_15362(this.a0), (float)this.cy + innerR2 * class_3532.method_15374(this.a0), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + this.innerR * class_3532.method_15362(this.a1), (float)this.cy + this.innerR * class_3532.method_15374(this.a1), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + innerR2 * class_3532.method_15362(this.a1), (float)this.cy + innerR2 * class_3532.method_15374(this.a1), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      class_286.method_43433(buffer.method_1326());
      // The radial side strips share their inner and outer points with the two bands, so the
      // corners close, and lie thickness pixels outside their side edge.
      buffer.method_1328(class_293.class_5596.field_27380, class_290.field_1576);
      buffer.method_22918(matrix, (float)this.cx + outerR2 * class_3532.method_15362(this.a0), (float)this.cy + outerR2 * class_3532.method_15374(this.a0), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + innerR2 * class_3532.method_15362(this.a0), (float)this.cy + innerR2 * class_3532.method_15374(this.a0), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + outerR2 * class_3532.method_15362(this.a0) + thickness * class_3532.method_15374(this.a0), (float)this.cy + outerR2 * class_3532.method_15374(this.a0) - thickness * class_3532.method_15362(this.a0), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + innerR2 * class_3532.method_15362(this.a0) + thickness * class_3532.method_15374(this.a0), (float)this.cy + innerR2 * class_3532.method_15374(this.a0) - thickness * class_3532.method_15362(this.a0), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      class_286.method_43433(buffer.method_1326());
      buffer.method_1328(class_293.class_5596.field_27380, class_290.field_1576);
      buffer.method_22918(matrix, (float)this.cx + outerR2 * class_3532.method_15362(this.a1), (float)this.cy + outerR2 * class_3532.method_15374(this.a1), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + innerR2 * class_3532.method_15362(this.a1), (float)this.cy + innerR2 * class_3532.method_15374(this.a1), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + outerR2 * class_3532.method_15362(this.a1) - thickness * class_3532.method_15374(this.a1), (float)this.cy + outerR2 * class_3532.method_15374(this.a1) + thickness * class_3532.method_15362(this.a1), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + innerR2 * class_3532.method_15362(this.a1) - thickness * class_3532.method_15374(this.a1), (float)this.cy + innerR2 * class_3532.method_15374(this.a1) + thickness * class_3532.method_15362(this.a1), 0.0F).method_22915(red, green, blue, alpha).method_1344();
      class_286.method_43433(buffer.method_1326());
      // Restores the render state for the drawing that follows.
      RenderSystem.enableDepthTest();
      RenderSystem.disableBlend();
      RenderSystem.enableCull();
   }

   /**
    * Builds a strip of the given thickness centred on the radial line at angle, from radius inner
    * to radius outer.
    */
   private void drawRadialEdge(class_332 g, float angle, float thickness, int color, float inner, float outer) {
      float sin = class_3532.method_15374(angle);
      float cos = class_3532.method_15362(angle);
      // (px, py) is the unit vector perpendicular to the radius scaled to half the thickness, so
      // the strip extends equally on both sides.
      float px = -sin * thickness * 0.5F;
      float py = cos * thickness * 0.5F;
      class_4587 poseStack = g.method_51448();
      Matrix4f matrix = poseStack.method_23760().method_23761();
      float alpha = (float)(color >> 24 & 255) / 255.0F;
      float red = (float)(color >> 16 & 255) / 255.0F;
      float green = (float)(color >> 8 & 255) / 255.0F;
      float blue = (float)(color & 255) / 255.0F;
      RenderSystem.disableCull();
      class_287 buffer = class_289.method_1348().method_1349();
      buffer.method_1328(class_293.class_5596.field_27380, class_290.field_1576);
      buffer.method_22918(matrix, (float)this.cx + inner * cos - px, (float)this.cy + inner * sin - py, 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + inner * cos + px, (float)this.cy + inner * sin + py, 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + outer * cos - px, (float)this.cy + outer * sin - py, 0.0F).method_22915(red, green, blue, alpha).method_1344();
      buffer.method_22918(matrix, (float)this.cx + outer * cos + px, (float)this.cy + outer * sin + py, 0.0F).method_22915(red, green, blue, alpha).method_1344();
      class_286.method_43433(buffer.method_1326());
   }

   /**
    * Zero lines means nothing is drawn.
    */
   private void drawLabel(class_332 g) {
      if (this.ml.method_30887() != 0) {
         // Span handles wrapping through zero, e.g. a0=6.0 and a1=1.0 give 1.0+6.2832-6.0=1.2832
         // radians.
         float deltaA = this.a1 >= this.a0 ? this.a1 - this.a0 : this.a1 + 6.2831855F - this.a0;
         float midA = this.a0 + deltaA / 2.0F;
         // Pulls the midpoint back into one turn: in the example 6.0+0.6416=6.6416 becomes 0.3584.
         if (midA > 6.283185307179586) {
            midA -= 6.2831855F;
         }

         float midR = (this.innerR + this.outerR) / 2.0F;
         int tx = (int)((float)this.cx + midR * class_3532.method_15362(midA));
         // Nine pixels are counted per line, and ty is moved up by half that total so the block
         // sits vertically centred on the mid-radius point.
         int totalHeight = this.ml.method_30887() * 9;
         int ty = (int)((float)this.cy + midR * class_3532.method_15374(midA)) - totalHeight / 2;
         if (this.alphaFactor < 1.0F) {
            // The shader color's alpha is multiplied by the fade for this draw only and restored
            // afterwards, so later draws are not dimmed.
            float currentAlpha = RenderSystem.getShaderColor()[3];
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, currentAlpha * this.alphaFactor);
            this.ml.method_30888(g, tx, ty);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, currentAlpha);
         } else {
            this.ml.method_30888(g, tx, ty);
         }

      }
   }

   /**
    * Draws a 4-pixel square centred on each corner, with one color per corner in the xs/ys order.
    */
   private void drawVertexMarkers(class_332 g) {
      float[] xs = new float[]{(float)this.cx + this.innerR * class_3532.method_15362(this.a0), (float)this.cx + this.outerR * class_3532.method_15362(this.a0), (float)this.cx + this.outerR * class_3532.method_15362(this.a1), (float)this.cx + this.innerR * class_3532.method_15362(this.a1)};
      float[] ys = new float[]{(float)this.cy + this.innerR * class_3532.method_15374(this.a0), (float)this.cy + this.outerR * class_3532.method_15374(this.a0), (float)this.cy + this.outerR * class_3532.method_15374(this.a1), (float)this.cy + this.innerR * class_3532.method_15374(this.a1)};
      int markerSize = 4;
      int[] colors = new int[]{-65536, -16711936, -16776961, -256};

      for(int i = 0; i < 4; ++i) {
         int x = (int)xs[i] - markerSize / 2;
         int y = (int)ys[i] - markerSize / 2;
         g.method_25294(x, y, x + markerSize, y + markerSize, colors[i]);
      }

   }

   /**
    * Faded buttons below 0.1 alpha report no hit, which also blocks clicks through method_25402.
    */
   public boolean method_25405(double mouseX, double mouseY) {
      if (this.alphaFactor < 0.1F) {
         return false;
      } else {
         double dx = mouseX - (double)this.cx;
         double dy = mouseY - (double)this.cy;
         double dist = Math.hypot(dx, dy);
         // Accepts distances from innerR to outerR inclusive; anything nearer or farther fails
         // before any angle math.
         if (!(dist < (double)this.innerR) && !(dist > (double)this.outerR)) {
            double ang = Math.atan2(dy, dx);
            // atan2 returns -π to π; adding 2π maps the angle into 0 to 2π to match a0 and a1.
            if (ang < 0.0) {
               ang += 6.283185307179586;
            }

            if (this.a0 < this.a1) {
               return ang >= (double)this.a0 && ang <= (double)this.a1;
            } else {
               // The wrapped case accepts angles on either side of zero, e.g. a0=350° and a1=10°
               // accept 5° because it is at most a1.
               return ang >= (double)this.a0 || ang <= (double)this.a1;
            }
         } else {
            return false;
         }
      }
   }

   protected void method_47399(class_6382 output) {
      this.method_37021(output);
   }

   /**
    * Runs the callback only when one was supplied, so a null onPress gives a button that does
    * nothing.
    */
   public void method_25348(double mouseX, double mouseY) {
      this.method_25354(class_310.method_1551().method_1483());
      if (this.onPress != null) {
         this.onPress.run();
      }

   }

   public boolean method_25402(double mouseX, double mouseY, int button) {
      // Both flags must hold and the point must pass the ring test; the button argument is not
      // checked, so any mouse button presses it.
      if (this.field_22763 && this.field_22764 && this.method_25405(mouseX, mouseY)) {
         this.method_25354(class_310.method_1551().method_1483());
         if (this.onPress != null) {
            this.onPress.run();
         }

         // Returning true reports the click as handled.
         return true;
      } else {
         return false;
      }
   }
}
