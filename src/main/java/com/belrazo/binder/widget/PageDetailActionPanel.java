/*
 * Extends the page detail panel with a comment-count badge, a record button and a recording bar
 * whose pause/resume button drives an elapsed-time label. hideControls flips the toolbar to its
 * recording child and starts the timer from zero. showControls flips back and clears both the
 * timer and the paused offset. While recording, the pause/resume button either saves the elapsed
 * offset and stops the timer, or rebuilds the base from that offset and restarts it. Each change
 * is reported to the listener as a pause or a resume. Clicks are dispatched by view id, most are
 * forwarded to the listener, and ids not matched fall through to the superclass.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.util.Stopwatch;
import com.belrazo.jhk.R;

public class PageDetailActionPanel extends PageDetailPanel implements
        Stopwatch.TickListener {

    private TextView commentsCountView;
    private ImageButton recordButton; // action record
    private Button recDoneButton; // action to stop recording
    private ImageButton commentsButton;
    private ImageButton pageMoreButton; // action more
	private View commentsContainer;
    private ImageButton recAnnotationButton; // annotation button on recording bar
    // ImageButton: resume & pause
    private ImageButton stopClipButton;
    private ImageButton thumbnailsButton;
    private ImageButton recThumbnailsButton; // recording bar
    private TextView clipDurationView;

    private Stopwatch recordTimer;
    /**
     * Buffer passed to Stopwatch.formatHms on every tick; the panel keeps this one instance for
     * all ticks.
     */
    private StringBuilder timeBuilder = new StringBuilder(8);
    // offset of the timer base from the current time while paused
    private long pausedElapsed;

    public PageDetailActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageDetailActionPanel(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only the comments button and count view are null-checked; the record, done, stop-clip,
        // more, thumbnail and annotation buttons are dereferenced directly, so the layout must
        // contain them.
        commentsButton = (ImageButton) findViewById(R.id.page_comments);
        if (commentsButton != null) {
            commentsButton.setOnClickListener(this);
        }

        commentsCountView = (TextView) findViewById(R.id.tv_comments_count);
		commentsContainer = findViewById(R.id.comments_container);
		
        recordButton = (ImageButton) findViewById(R.id.page_record);
		recordButton.setOnClickListener(this);
        recDoneButton = (Button) findViewById(R.id.page_rec_done);
		recDoneButton.setOnClickListener(this);

        clipDurationView = (TextView) findViewById(R.id.tv_clip_duration);
        stopClipButton = (ImageButton) findViewById(R.id.btn_stop_clip);
        stopClipButton.setOnClickListener(this);
        // The timer exists only after inflation, and hideControls, showControls and the
        // pause/resume handlers all use it without a null check.
        recordTimer = Stopwatch.create();
        recordTimer.setListener(this);

        // more button
        pageMoreButton = (ImageButton) findViewById(R.id.page_more);
        pageMoreButton.setOnClickListener(this);

        // thumbnails button
        thumbnailsButton = (ImageButton) findViewById(R.id.page_thumbnails);
        thumbnailsButton.setOnClickListener(this);

        // thumbnails button on recording bar
        recThumbnailsButton = (ImageButton) findViewById(R.id.page_rec_thumbnails);
        recThumbnailsButton.setOnClickListener(this);

        // annotation button on recording bar
        recAnnotationButton = (ImageButton) findViewById(R.id.page_rec_annotation);
        recAnnotationButton.setOnClickListener(this);
    }
    
    public void setSecondaryVisible(boolean visible) {
	    if(null != recordButton) {
	    	// GONE rather than INVISIBLE, so the hidden record button also gives up its space in
	    	// the layout.
	    	recordButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	    }
    }
    
    public void showToolsIfNeeded(boolean show){
    	if(commentsContainer != null ) {
    		commentsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    	}
    }
    
    public void setRecordingEnabled(boolean enabled) {
    }
    
    @Override
    public void onTick(long hours, long minutes, long seconds) {
        if (clipDurationView != null) {
            clipDurationView.setText(Stopwatch.formatHms(timeBuilder, hours, minutes, seconds));
        }
    }

    @Override
    public void onClick(View v) {
		// Both thumbnail buttons, on the normal toolbar and on the recording bar, share one
		// handler.
		int vid = v.getId();
        if (vid == R.id.page_comments) {
            handleCommentsClick(v);
        } else if (vid == R.id.page_record) {
            handleRecordClick(v);
        } else if (vid == R.id.page_more) {
            handleMoreClick(v);
        } else if (vid == R.id.more_todo) {
            handleTodoClick(v);
        } else if (vid == R.id.more_delete) {
            handleDeleteClick(v);
        } else if (vid == R.id.page_thumbnails || vid == R.id.page_rec_thumbnails) {
            showThumbnails();
        } else if (vid == R.id.btn_stop_clip) {
            // The tag holds the button's current role: action_resume, set while paused, resumes;
            // any other tag, including the action_pause set by hideControls, pauses.
            if ("action_resume".equals((String) v.getTag())) {
                initFontMenu();
            } else {
                hideControlsNow();
            }
        } else if (vid == R.id.page_rec_done) {
            if (controlPanelListener != null) {
                controlPanelListener.onRecordDoneClicked(v);
            }
        } else if (vid == R.id.page_rec_annotation) {
            enterAnnotationMode();
        } else {
            super.onClick(v);
        }
	}

    private void hideControlsNow() {
        // Saved before stopping so resuming can rebuild the base: started at 1000 and paused at
        // 4000 gives -3000, which is 3 s elapsed.
        pausedElapsed = recordTimer.getBaseTime() - SystemClock.elapsedRealtime();
        recordTimer.stop();
        stopClipButton.setTag("action_resume");
        stopClipButton.setImageResource(R.drawable.start_recording);
        // onPanelShown shows the done button, hides the annotation button and laser checkbox, and
        // reports onRecordPaused.
        onPanelShown();
    }

    private void initFontMenu() {
        // Resuming at 10000 with -3000 saved gives base 7000, so the label shows 3 s again and
        // counts on from there.
        recordTimer.setBaseTime(SystemClock.elapsedRealtime() + pausedElapsed);
        recordTimer.start();
        stopClipButton.setTag("action_pause");
        stopClipButton.setImageResource(R.drawable.pause_recording);
        // onPanelHidden hides the done button and reports onRecordResumed.
        onPanelHidden();
    }

    private void handleDeleteClick(View v) {
        if (controlPanelListener != null) {
            controlPanelListener.onDeleteClicked(v);
        }
    }

    private void handleTodoClick(View v) {
        if (controlPanelListener != null) {
            controlPanelListener.onTodoClicked(v);
        }
    }

    private void handleMoreClick(View v) {
        if (controlPanelListener != null) {
            controlPanelListener.onMoreClicked(v);
        }
    }

    @Override
    public void hideControls() {
        super.hideControls();
		
		if(commentsContainer != null ) {
    		commentsContainer.setVisibility(View.GONE);
    	}

        // Child 1 of the flipper is the recording bar; the cast requires mainToolbar to be a
        // ViewFlipper.
        if (mainToolbar != null) {
            ((ViewFlipper)mainToolbar).setDisplayedChild(1);
        }
        if (pageMoreButton != null) {
            pageMoreButton.setVisibility(View.GONE);
        }

        // The button is set to its pause role before the timer starts, so the first click during a
        // recording pauses it.
        if (stopClipButton != null) {
            stopClipButton.setTag("action_pause");
            stopClipButton.setImageResource(R.drawable.pause_recording);
        }

        // Recording time starts from zero, because the base is set to the current moment.
        recordTimer.setBaseTime(SystemClock.elapsedRealtime());
        recordTimer.start();
    }

    @Override
    public void showControls() {
        super.showControls();
		
		if(commentsContainer != null ) {
    		commentsContainer.setVisibility(View.VISIBLE);
    	}

        // Child 0 is the normal toolbar.
        if (mainToolbar != null) {
            ((ViewFlipper)mainToolbar).setDisplayedChild(0);
        }
        if (recDoneButton != null) {
            recDoneButton.setVisibility(View.GONE);
        }
        if (recAnnotationButton != null) {
            recAnnotationButton.setVisibility(View.VISIBLE);
        }
        if (laserPointCheckBox != null) {
            laserPointCheckBox.setVisibility(View.VISIBLE);
        }

        // show more button
        if (pageMoreButton != null) {
            pageMoreButton.setVisibility(View.VISIBLE);
        }

        // Clearing the label, the timer and the saved offset ensures the next recording counts
        // from zero instead of from a stale offset.
        if (clipDurationView != null) {
            clipDurationView.setText("");
        }
        recordTimer.reset();
        pausedElapsed = 0;
    }

    @Override
    public void onPanelShown() {
        super.onPanelShown();
        if (recDoneButton != null) {
            recDoneButton.setVisibility(View.VISIBLE);
        }
        if (recAnnotationButton != null) {
            recAnnotationButton.setVisibility(View.GONE);
        }
        if (laserPointCheckBox != null) {
            laserPointCheckBox.setChecked(false);
            laserPointCheckBox.setVisibility(View.GONE);
        }
        if (controlPanelListener != null) {
            controlPanelListener.onRecordPaused();
        }
    }

    @Override
    public void onPanelHidden() {
        if (recDoneButton != null) {
            recDoneButton.setVisibility(View.GONE);
        }
        if (controlPanelListener != null) {
            controlPanelListener.onRecordResumed();
        }
    }

    // on start recording
    private void handleRecordClick(View v) {
        // Removes any pending messages with what code 1 from the inherited handler before the
        // click is forwarded.
        handler.removeMessages(1);
		if (controlPanelListener != null) {
            controlPanelListener.onRecordClicked(v);
		}
	}

    private void handleCommentsClick(View v) {
        // The panel and thumbnails are hidden before the listener is told of the click.
        setPanelVisible(false);
        hideThumbnails();
		if (controlPanelListener != null) {
            controlPanelListener.onCommentsClicked(v);
		}
	}

	public void setCommentsCount(int count) {
		if (commentsCountView != null) {
			// Badge rules: 0 clears and hides it, 1 to 99 show the number, and anything above 99
			// shows ...; so 7 shows 7 and 150 shows .... A negative count is shown as its number.
			if (count == 0) {
                commentsCountView.setText("");
                commentsCountView.setVisibility(View.GONE);
			} else {
                commentsCountView.setVisibility(View.VISIBLE);
                if (count > 99) {
                    commentsCountView.setText("...");
				} else {
                    commentsCountView.setText(String.valueOf(count));
				}
			}
		}
	}

    @Override
    public void setAnnotationVisibility(boolean visible, boolean laserAvailable) {
        // The recording bar's annotation button follows the same visibility as the inherited
        // annotation controls; laserAvailable is only passed on.
        super.setAnnotationVisibility(visible, laserAvailable);
        if (recAnnotationButton != null) {
            recAnnotationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
