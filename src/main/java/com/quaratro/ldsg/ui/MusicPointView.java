/*
 * Animated particle field. Each frame, every particle moves in its own fixed direction and is
 * drawn as a small faint circle. A particle that leaves the view is replaced at the same list
 * index by a new random one. onSizeChanged rebuilds 20 particles for the new size. startPlaying
 * and stopPlaying switch a running flag that onDraw checks. While running, each frame posts the
 * next one, which keeps the animation going.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quaratro.ldsg.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 音乐 点点
 * <p>
 */
public class MusicPointView extends View {

    private Context                context;
    private Paint                  particlePaint;
    private ParticleFactory factory;
    private int viewWidth;
    private int viewHeight;

    private boolean running = false;
    /**
     * onSizeChanged replaces this list, so particles always belong to the current size.
     */
    private List<Particle> particles = new ArrayList<>();

    /*======================================================================================
     * Constructors
     * ====================================================================================*/
    public MusicPointView(Context context) {
        super(context);

        init(context);
    }

    public MusicPointView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public MusicPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /*======================================================================================
     * Methods
     * ====================================================================================*/
    // Renders the particle into its own bitmap, using the particle's alpha.
    private Bitmap createParticleBitmap(Particle particle) {
        // The alpha is set on the shared paint before drawing. Values run from 0 to 99 out of 255,
        // so particles are faint.
        particlePaint.setAlpha(particle.alpha);

        // A new bitmap, 2 * radius px on each side, is made for every particle on every frame.
        Bitmap bitmap = Bitmap.createBitmap(particle.radius * 2, particle.radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(particle.radius, particle.radius, particle.radius, particlePaint);

        return bitmap;
    }

    private void init(Context context) {
        particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        particlePaint.setColor(Color.parseColor("#762CDE"));
        particlePaint.setStyle(Paint.Style.FILL);

        factory = new ParticleFactory();
        this.context = context;
    }

    private void updateParticle(Particle particle, int particleIndex, int angle) {
        // The angle is in degrees and is turned into radians. x moves up to 5 px and y up to 10 px
        // per frame, truncated toward zero. For example, 45 degrees gives x += 3 and y += 7, and
        // 90 degrees gives x += 0 and y += 10.
        double v = angle * Math.PI / 180;
        particle.x += (int)(5 * Math.cos(v));

        particle.y += (int)(10 * Math.sin(v));

        // x and y are the bitmap's top-left corner. Once it leaves the view bounds, the particle
        // is swapped for a new one at the same index. onDraw still holds the old object, drawn
        // with alpha 0, so the replacement first appears on the next frame.
        if (particle.x < 0 || particle.y < 0 || particle.x > viewWidth || particle.y > viewHeight) {
        particle.alpha = 0;
        particles.remove(particle);
        particles.add(particleIndex,factory.createParticle());
        }
    }

    public void startPlaying() {
        running = true;
        // postInvalidate can be called from any thread; the redraw restarts the frame loop in
        // onDraw.
        postInvalidate();
    }

    public void stopPlaying() {
        running = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // While stopped, nothing is drawn and no new frame is posted, so the loop ends; stopPlaying()
        // posts one last frame that clears the view.
        if (!running) return;

        // draw particles
        for (int i = 0; i < particles.size(); i++) {
            Particle particle = particles.get(i);

            Matrix matrix = new Matrix();
            updateParticle(particle,i,particle.angle);
            matrix.setTranslate(particle.x, particle.y);

            Bitmap bitmap = createParticleBitmap(particle);
            canvas.drawBitmap(bitmap, matrix, null);

            // Each drawn particle asks for another frame, and this keeps the animation running.
            postInvalidate();
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // Each size change drops all current particles and makes 20 new ones placed within the new
        // bounds.
        particles = factory.createDefaultParticles();

    }

    private class ParticleFactory {
        public Random random = new Random();

        public Particle createParticle() {
            Particle particle = new Particle();
            particle.alpha = random.nextInt(100);
            particle.radius = random.nextInt(11) + 1;
            // The position is a random 0 to 99 percent of each dimension. For example, width 500
            // with a draw of 50 gives x = 250.
            particle.x = (viewWidth * random.nextInt(100) / 100);
            particle.y = (viewHeight * random.nextInt(100) / 100);

            // Clamping uses the radius as a raw 1 to 11 value, before it is converted to pixels
            // below.
            if (particle.x < particle.radius) {
                particle.x = particle.radius;
            }
            if (particle.y < particle.radius) {
                particle.y = particle.radius;
            }
            if (particle.x > viewWidth - particle.radius) {
                particle.x = viewWidth - particle.radius;
            }
            if (particle.y > viewHeight - particle.radius) {
                particle.y = viewHeight - particle.radius;
            }

            particle.radius = DisplayUtil.dpToPx(context, particle.radius);
            // 0 to 359 degrees, fixed for the particle's lifetime and applied on every frame by
            // updateParticle.
            particle.angle = random.nextInt(360);

            return particle;
        }

        public List<Particle> createParticles(int amount) {
            List<Particle> particles = new ArrayList<>();
            for (int i = 0; i < amount; i++) {
                particles.add(createParticle());
            }
            return particles;
        }

        public List<Particle> createDefaultParticles() {
            return createParticles(20);
        }

    }

    private class Particle {
        int radius;

        int alpha;

        int x;
        int y;

        int angle;
    }
}
