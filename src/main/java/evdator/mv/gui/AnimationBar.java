package evdator.mv.gui;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.comps.IFeatureAnimator;

/**
 * Playback of the results over time, below the model view: a time slider with play and stop. Each
 * time shown goes to every animator of the program; their time ranges together set the slider's
 * range. Hidden while no animator has frames.
 */
public class AnimationBar extends JPanel implements IEventObserver {
	private static final long serialVersionUID = 1L;
	/** Slider positions over the time range. */
	private static final int STEPS = 1000;

	private final Supplier<? extends Collection<? extends IFeatureAnimator>> d_animators;
	private final JSlider d_slider = new JSlider(0, STEPS, 0);
	private final JLabel d_time = new JLabel();
	private final JButton d_play = new JButton(Intl.intl("Play"));
	private final Timer d_timer = new Timer(100, e -> advance());
	private double d_t0, d_t1, d_shown;
	/** True while setTime moves the slider to the time it shows itself. */
	private boolean d_setting;

	public AnimationBar(EvdatorData md, Supplier<? extends Collection<? extends IFeatureAnimator>> animators) {
		super(new BorderLayout(6, 0));
		d_animators = animators;
		d_slider.addChangeListener(e -> {
			if (!d_setting)
				show(d_t0 + (d_t1 - d_t0) * d_slider.getValue() / STEPS);
		});
		d_play.addActionListener(e -> {
			if (d_timer.isRunning()) {
				stop();
				return;
			}
			if (d_slider.getValue() == STEPS)
				d_slider.setValue(0);
			d_play.setText(Intl.intl("Stop"));
			d_timer.start();
		});
		add(d_play, BorderLayout.WEST);
		add(d_slider, BorderLayout.CENTER);
		add(d_time, BorderLayout.EAST);
		updateRange();
		md.getEvents().addObserver(this);
	}

	@Override
	public void update(Events events) {
		for (EventChannel<? extends EvdatorData> channel : events.getAffectedChannels(EvdatorData.class))
			if (channel.hasChangedObjs(IFeatureAnimator.ANIMATION_CHANGED, EvdatorData.MODEL_LOADED, EvdatorData.MODEL_RESET)) {
				updateRange();
				return;
			}
	}

	/** The time shown, in seconds. */
	public double getTime() {
		return d_shown;
	}

	/** Shows the time (seconds), held within the range. */
	public void setTime(double t) {
		t = Math.max(d_t0, Math.min(d_t1, t));
		d_setting = true;
		d_slider.setValue(d_t1 > d_t0 ? (int) Math.round((t - d_t0) / (d_t1 - d_t0) * STEPS) : 0);
		d_setting = false;
		show(t);
	}

	/** The range of all animators; the playback starts over at its beginning. */
	private void updateRange() {
		stop();
		double t0 = Double.POSITIVE_INFINITY, t1 = Double.NEGATIVE_INFINITY;
		for (IFeatureAnimator a : d_animators.get()) {
			Pair<Double, Double> r = a.getTimeRange();
			if (r.v1 <= r.v2) {
				t0 = Math.min(t0, r.v1);
				t1 = Math.max(t1, r.v2);
			}
		}
		boolean any = t0 <= t1;
		d_t0 = any ? t0 : 0;
		d_t1 = any ? t1 : 0;
		setVisible(any);
		setTime(d_t0);
	}

	private void show(double t) {
		d_shown = t;
		d_time.setText(String.format(Intl.intl("%.6g s"), t));
		IAnimSession session = new IAnimSession() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T get(Key<T> key) {
				return key == TIME ? (T) Double.valueOf(t) : null;
			}
		};
		for (IFeatureAnimator a : d_animators.get())
			a.update(session);
	}

	private void advance() {
		if (d_slider.getValue() >= STEPS)
			stop();
		else
			d_slider.setValue(Math.min(STEPS, d_slider.getValue() + STEPS / 100));
	}

	private void stop() {
		d_timer.stop();
		d_play.setText(Intl.intl("Play"));
	}
}
