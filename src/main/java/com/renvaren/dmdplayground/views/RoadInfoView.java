/*
 * Builds an Android view that shows the known tags of the road at one GPS point and lets the user
 * record issues by tapping chips, each choice becoming a SurveyRecord saved through
 * ImproveMapController. The constructor reads the road tags and calls buildLayout, which adds a
 * summary panel, up to six chip sections and a footer. A tap goes through onTagClicked, which
 * swaps the record held in tracksByKey, restyles the chips with refreshSelection and saves the new
 * record through startLookup; the saved id is kept in idsByTrack so a later tap can delete it. For
 * a missing-track note, the TrackLoader fetches candidate tracks asynchronously,
 * updateAlternatives lists them, and selectAlternative replaces the record with one tied to the
 * chosen track. Asynchronous callbacks compare record references with tracksByKey, so results that
 * arrive for a replaced selection are dropped or deleted.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.gpx.PointTagLookup;
import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.osm.SurveyRecord;
import com.renvaren.dmdplayground.osm.TrackMatcher;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FlowLayout;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.UiFactory;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class RoadInfoView implements Resettable
{
    /**
     * Root vertical layout returned by getView; reset empties it and builds it again.
     */
    public final LinearLayout container;
    public final Context context;
    /**
     * May be null, and then onTagClicked and loadSentNotes do nothing.
     */
    public final PointTagLookup.GpxPointBuilder trackInfo;
    /**
     * Chip views grouped by keyOf key, then by tag value; addSection fills it and reset clears it.
     */
    public final Map<String,Map<String,TextView>> notesByKey = new LinkedHashMap<>();
    /**
     * The current record for each key, so a key holds at most one selection at a time.
     */
    public final Map<String,SurveyRecord> tracksByKey = new LinkedHashMap<>();
    /**
     * Keyed by reference, so a replacement record with the same field values never picks up the id
     * of the record it replaced. An entry appears only after saving reports an id.
     */
    public final Map<SurveyRecord,Long> idsByTrack = new IdentityHashMap<>();
    /**
     * Records from the last loadSentNotes call; empty until then.
     */
    public List<SurveyRecord> notes = new ArrayList<>();
    /**
     * Road tags of the point, or an empty map when none are known.
     */
    public final Map<String,String> tags;
    public TrackLoader trackLoader;
    /**
     * Null while a candidate search has not yet reported back.
     */
    public CandidateResult candidateResult;
    /**
     * Position in candidateResult.candidates of the chosen track; reset to 0 when a new search
     * starts.
     */
    public int selectedIndex;
    public LinearLayout alternativesLayout;
    public LinearLayout sentLayout;

    private TextView createText(String text,boolean bold,int sizeSp,int color)
    {
        TextView v=new TextView(context);
        v.setText(text);
        v.setTextColor(color);
        v.setTextSize(DisplayUtils.applyScale(sizeSp));
        v.setTypeface(bold?FontLoader.getBoldTypeface(context):FontLoader.getRegularTypeface(context));
        FontLoader.applyStyle(v);

        // Extra 2dp line spacing applies to regular body text only.
        if(!bold)
        {
            v.setLineSpacing(dp(2),1f);
        }
        
        return v;
    }

    private int dp(int value)
    {
        return DisplayUtils.getScaledPx(value);
    }

    private FlowLayout createTagGroup()
    {
        FlowLayout g=new FlowLayout(context);
        g.setSpacing(dp(6),dp(5));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin=dp(6);
        g.setLayoutParams(p);
        return g;
    }

    /**
     * Note tags get one key per value, so several notes can be selected at once: key "note" with
     * value "missing_track" gives "note:missing_track". Other tags share their plain key, so
     * choosing a new value replaces the old one.
     */
    public static String keyOf(TrackAttributes.Tag t)
    {
        return "note".equals(t.key)?("note:"+t.value):t.key;
    }

    public RoadInfoView(Context c,PointTagLookup.GpxPointBuilder info)
    {
        context=c;
        trackInfo=info;
        // Both a null builder and a null roadTags map lead to the empty map below.
        Map<String,String> tt=info==null?null:info.roadTags;
        tags=tt==null?new LinkedHashMap<>():tt;

        container=new LinearLayout(c);
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        container.setLayoutParams(lp);

        buildLayout();
    }

    private void buildLayout()
    {
        // The summary panel comes first, then the sections in category order, then the footer.
        container.addView(buildPanel(),layoutParams(0));
        boolean mtb="track".equals(tags.get("highway"));

        for(int category=0;
            category<6;
            category++)
        {
            // category 2 only applies to highway=track
            if(category==2&&!mtb) continue;
            addSection(category);
        }

        TextView disclaimer=createText(
            context.getString(ResourceIds2.roadInfoFooter),false,15,UiFactory.getTextSecondaryColor());

        LinearLayout.LayoutParams p=layoutParams(dp(16));
        disclaimer.setPadding(dp(4),0,dp(4),0);
        container.addView(disclaimer,p);
    }

    /**
     * A category's chips are grouped under one label. Keys are gathered without duplicates in
     * first-seen order, so each key is restyled once at the end.
     */
    public final void addSection(int category)
    {
        TextView title=UiFactory.createLabel(context,TrackAttributes.getCategoryLabel(context,category));
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.setMargins(dp(4),dp(14),0,dp(8));
        container.addView(title,tp);

        FlowLayout group=new FlowLayout(context);
        group.setSpacing(dp(7),dp(7));

        List<String> keys=new ArrayList<>();

        for(TrackAttributes.Tag t:TrackAttributes.createTags(context,category))
        {
            TextView chip=createChip(TrackAttributes.labelOf(context,t));
            chip.setOnClickListener(v->onTagClicked(t));
            String key=keyOf(t);
            Map<String,TextView> chips=notesByKey.computeIfAbsent(key,k->new LinkedHashMap<>());
            // Values under the same key share one inner map; a repeated value replaces the earlier
            // chip in it.
            chips.put(t.value,chip);

            if(!keys.contains(key)) keys.add(key);

            group.addView(chip);
        }

        container.addView(group,new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        if(category==4||
            category==5)
        {
            TextView hint=createText(
                context.getString(category==4
                    ?ResourceIds2.tagSectionHint:ResourceIds2.noteSectionHint),
                false, 15, UiFactory.getTextSecondaryColor());
            hint.setPadding(dp(4),dp(6),dp(4),0);
            container.addView(hint);
        }

        // the last section hosts the track candidates for a missing-track note
        if(category==5)
        {
            alternativesLayout=new LinearLayout(context);
            alternativesLayout.setOrientation(LinearLayout.VERTICAL);
            // The layout must exist before updateAlternatives runs, because that method returns
            // early while it is null.
            container.addView(alternativesLayout,layoutParams(dp(10)));
            updateAlternatives();
        }

        // Chips start unstyled. This restyles them from tracksByKey, which reset keeps, so
        // selections survive a rebuild.
        for(String key:keys) refreshSelection(key);
    }

    public final LinearLayout.LayoutParams layoutParams(int top)
    {
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0,top,0,dp(4));
        return p;
    }

    /**
     * Only size and click behaviour are set here; background, colour and font come from styleChip.
     */
    public final TextView createChip(String text)
    {
        TextView chip=new TextView(context);
        chip.setText(text);
        chip.setMaxLines(1);
        chip.setGravity(Gravity.CENTER);
        chip.setMinHeight(dp(44));
        chip.setPadding(dp(16),dp(4),dp(16),dp(4));
        chip.setClickable(true);
        chip.setFocusable(true);
        DisplayUtils.attachPressFeedback(chip);

        return chip;
    }

    /**
     * The chip whose value equals the selected record's issue is highlighted and every other chip
     * under the key is shown plain; with no selection, all are plain.
     */
    public final void refreshSelection(String key)
    {
        Map<String,TextView> chips=notesByKey.get(key);
        if(chips==null) return;

        SurveyRecord selected=tracksByKey.get(key);

        for(Map.Entry<String,TextView> e:chips.entrySet())
        {
            styleChip(e.getValue(),
                selected!=null&&e.getKey().equals(selected.issue));
        }

        // The candidate list depends on whether a missing-track note is selected, so it is redrawn
        // with the chips.
        if("note:missing_track".equals(key))
        {
            updateAlternatives();
        }
    }

    public final void styleChip(TextView chip,boolean selected)
    {
        GradientDrawable bg=new GradientDrawable();

        // A radius far larger than the chip height rounds both ends fully.
        bg.setCornerRadius(dp(100));

        if(selected)
        {
            // translucent accent fill
            bg.setColor((UiFactory.getAccentColor()&0x00FFFFFF)|0x29000000);
            bg.setStroke(dp(2),UiFactory.getAccentColor());
        }
        else
        {
            bg.setColor(UiFactory.getBackgroundColor());
            // At least 1 px, so the outline does not vanish when scaling rounds 1dp down to 0.
            bg.setStroke(Math.max(1,dp(1)),UiFactory.getStrokeColor());
        }

        chip.setBackground(bg);
        chip.setTextColor(selected
            ?UiFactory.getTextPrimaryColor()
            :UiFactory.getTextSecondaryColor());
        chip.setTypeface(selected
            ?FontLoader.getBoldTypeface(context)
            :FontLoader.getRegularTypeface(context));
        chip.setTextSize(DisplayUtils.applyScale(
            selected?14:15));
        FontLoader.applyStyle(chip);
    }

    /**
     * The panel holds a title, one status chip per known tag, a width chip if known, and the
     * sent-notes area.
     */
    public final View buildPanel()
    {
        LinearLayout panel=new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(UiFactory.createOutlinedBackground(12));
        panel.setPadding(dp(16),dp(14),dp(16),dp(14));

        panel.addView(createText(buildTitle(),true,18,UiFactory.getTextPrimaryColor()));
        FlowLayout chips=createTagGroup();

        for(int category=0;
            category<6;
            category++)
        {
            // categories 3 and 5 are not part of the summary
            if(category==3||
                category==5) continue;

            for(TrackAttributes.Tag tag:TrackAttributes.createTags(context,category))
            {
                // A tag whose key is absent or empty in the road tags adds nothing.
                String value=tags.get(tag.key);
                if(value==null||value.isEmpty()) continue;

                // category 4 lists every exactly matching value, the others only the first
                if(category==4&&
                    !tag.value.equals(value)) continue;

                chips.addView(UiFactory.createStatusChip(context,
                    context.getString(ResourceIds2.labelValueFormat,
                        TrackAttributes.getLabel(context,tag.key),
                        TrackAttributes.getTagLabel(context,tag.key,value)),0));

                // Outside category 4, the first tag whose key has a value yields a single chip
                // showing the road's actual value, and the rest of that category is skipped.
                if(category!=4) break;
            }
        }

        // "width" wins over "est_width". A numeric value is divided by 1000 before formatDistance,
        // as candidate lengths are; text that does not parse, such as "3 m", is shown unchanged.
        String width=tags.get("width")!=null?tags.get("width"):tags.get("est_width");
        if(width!=null) 
        {
            try
            {
                width=UnitUtils.formatDistance(
                    Double.parseDouble(width.trim())/1000D);
            }
            catch(NumberFormatException ignored)
            {
            }

            // The width chip uses the category 3 label, since that category is skipped in the loop
            // above.
            chips.addView(UiFactory.createStatusChip(context,
                context.getString(ResourceIds2.labelValueFormat,
                    TrackAttributes.getCategoryLabel(context,
                        3),width),0));
        }

        TextView statusTitle=UiFactory.createLabel(context,
            context.getString(ResourceIds2.currentTagsTitle));
        LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin=dp(10);
        panel.addView(statusTitle,titleParams);

        // With no status chips, a "no tags known" line stands in their place.
        if(chips.getChildCount()>0) panel.addView(chips);
        else
        {
            TextView empty=createText(
                context.getString(ResourceIds2.noTagsKnown),
                false, 15, UiFactory.getTextSecondaryColor());

            LinearLayout.LayoutParams emptyParams=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            emptyParams.topMargin=dp(4);
            panel.addView(empty,emptyParams);
        }

        sentLayout=new LinearLayout(context);
        sentLayout.setOrientation(LinearLayout.VERTICAL);
        panel.addView(sentLayout,new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        // Fills the area from the current notes, so notes already loaded remain after reset.
        updateSentNotes();

        return panel;
    }

    /**
     * onTagClicked's callback accepts repeated calls: results with searching set only update the
     * list, and only one with searching cleared starts the save.
     */
    public interface TrackLoader
    {
        void loadTracks(double lat,double lon,java.util.function.Consumer<CandidateResult> callback);
    }

    /**
     * total is read only to choose between the "no matching tracks" and "no tracks found" messages
     * when candidates is empty.
     */
    public static final class CandidateResult
    {
        public final List<TrackMatcher.TrackCandidate> candidates;
        public final int total;
        public final boolean searching;

        public CandidateResult(List<TrackMatcher.TrackCandidate> candidates,int total,boolean searching)
        {
            // A null list becomes empty, so callers can call isEmpty and get without a null check.
            this.candidates=candidates==null?new ArrayList<>():candidates;
            this.total=total;
            this.searching=searching;
        }
    }

    public final String formatTime(TrackMatcher.TrackCandidate candidate)
    {
        // Start time of the candidate's first point, as date without year, abbreviated month and
        // time.
        return DateUtils.formatDateTime(context,candidate.firstPoint().timeMillis,
            DateUtils.FORMAT_SHOW_DATE|
            DateUtils.FORMAT_NO_YEAR|
            DateUtils.FORMAT_SHOW_TIME|
            DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * A second tap on the selected value only deselects it. A tap on another value replaces the
     * selection with a new record, and any saved track of the old record is deleted first.
     */
    public final void onTagClicked(TrackAttributes.Tag tag)
    {
        if(trackInfo==null) return;
        String key=keyOf(tag);
        ImproveMapController controller=
            ImproveMapController.getInstance(context);

        SurveyRecord old=tracksByKey.remove(key);

        Long oldId=old==null?null:idsByTrack.remove(old);
        // If the old record's save has not yet reported an id, the startLookup listener deletes it
        // on arrival, because the record is no longer in tracksByKey.
        if(oldId!=null) controller.deleteTrack(oldId);

        // clicking the selected value again deselects it
        if(old!=null&&tag.value.equals(old.issue))
        {
            refreshSelection(key);
            return;
        }

        SurveyRecord record=new SurveyRecord();
        // The creation time also serves as the fallback date in describeTrack.
        record.rideId=System.currentTimeMillis();
        record.sessionType="road";
        record.latitude=trackInfo.latitude;
        record.longitude=trackInfo.longitude;
        record.bearingDeg=trackInfo.bearing;
        record.mapHighway=tags.get("highway");
        record.mapName=tags.get("name");
        record.mapRef=tags.get("ref");
        record.mapSurface=tags.get("surface");
        record.mapTracktype=tags.get("tracktype");
        record.mapSmoothness=tags.get("smoothness");
        record.kind=tag.key;
        record.issue=tag.value;

        tracksByKey.put(key,record);
        refreshSelection(key);

        // Without a loader, a missing-track note is saved at once like any other choice, with no
        // candidate.
        if("missing_track".equals(tag.value)&&trackLoader!=null)
        {
            candidateResult=null;
            selectedIndex=0;
            // Clearing candidateResult first makes the list show the pending hint until results
            // arrive.
            updateAlternatives();

            trackLoader.loadTracks(trackInfo.latitude,trackInfo.longitude,result->
            {
                // ignore results for a selection that has changed meanwhile
                if(tracksByKey.get(key)!=record) return;
                candidateResult=result;
                // The first candidate is taken as the default match; with none, the note is saved
                // without track points.
                TrackMatcher.TrackCandidate best=result.candidates.isEmpty()?null:
                    result.candidates.get(0);
                if(!result.searching) startLookup(key,record,best);
                updateAlternatives();
            });
            return;
        }

        startLookup(key,record,null);
    }

    /**
     * Saves the record, with the candidate's points when one is given. The listener keeps the
     * returned id only while the record is still current; a null id means nothing was saved and is
     * ignored.
     */
    public final void startLookup(String key,SurveyRecord record,
        TrackMatcher.TrackCandidate candidate)
    {
        ImproveMapController controller=
            ImproveMapController.getInstance(context);

        ImproveMapController.ResultListener listener=(id,error)->
        {
            if(id==null) return;
            if(tracksByKey.get(key)==record)
            {
                idsByTrack.put(record,(Long)id);
                return;
            }
            // the record was replaced before saving finished
            controller.deleteTrack((Long)id);
        };

        if(candidate!=null)
        {
            controller.finishMissingTrack(record,
                candidate.points,listener);
        }
        else controller.saveTrack(record,listener);
    }

    /**
     * Does nothing without results, when the index is already selected, or when it is past the end
     * of the list.
     */
    public final void selectAlternative(int index)
    {
        if(candidateResult==null||index==selectedIndex||
            index>=candidateResult.candidates.size()) return;

        SurveyRecord current=tracksByKey.get("note:missing_track");
        if(current==null) return;

        // The previous track is deleted now if its id is known; a pending save is deleted by its
        // own listener once the record below replaces it.
        Long id=idsByTrack.remove(current);

        if(id!=null)
        {
            ImproveMapController.getInstance(context).deleteTrack(id);
        }

        // A fresh copy keeps rideId and every field but gets a new identity, which marks the old
        // record as stale for pending callbacks.
        SurveyRecord next=new SurveyRecord();
        next.rideId=current.rideId;
        next.sessionType=current.sessionType;
        next.latitude=current.latitude;
        next.longitude=current.longitude;
        next.bearingDeg=current.bearingDeg;
        next.mapHighway=current.mapHighway;
        next.mapName=current.mapName;
        next.mapRef=current.mapRef;
        next.mapSurface=current.mapSurface;
        next.mapTracktype=current.mapTracktype;
        next.mapSmoothness=current.mapSmoothness;
        next.kind=current.kind;
        next.issue=current.issue;

        tracksByKey.put("note:missing_track",next);

        selectedIndex=index;
        startLookup("note:missing_track",next,
            candidateResult.candidates.get(index));
        updateAlternatives();
    }

    /**
     * Shows, in turn: nothing when no missing-track note is selected or no loader is set, a
     * pending hint before results, one of three messages for an empty list, or the chosen track
     * with option chips when there are at least two.
     */
    public final void updateAlternatives()
    {
        if(alternativesLayout==null) return;

        alternativesLayout.removeAllViews();

        if(tracksByKey.get("note:missing_track")==null||trackLoader==null)
        {
            alternativesLayout.setVisibility(View.GONE);
            return;
        }

        alternativesLayout.setVisibility(View.VISIBLE);

        if(candidateResult==null)
        {
            alternativesLayout.addView(createHint(context.getString(ResourceIds2.trackSearchPending)));
            return;
        }

        if(candidateResult.candidates.isEmpty())
        {
            // searching gives "still running"; otherwise a positive total gives "none matching",
            // and zero gives "none found".
            int textId=candidateResult.searching
                    ?ResourceIds2.trackSearchRunning
                    :candidateResult.total>0
                    ?ResourceIds2.noMatchingTracks
                    :ResourceIds2.noTracksFound;

            alternativesLayout.addView(createHint(context.getString(textId)));
            return;
        }

        TextView count=createHint(context.getString(ResourceIds2.selectedTrackFormat,
            formatTime(candidateResult.candidates.get(selectedIndex)),
            UnitUtils.formatDistance(candidateResult.candidates.get(selectedIndex).length/1000D)));
        count.setTextColor(UiFactory.getTextPrimaryColor());
        alternativesLayout.addView(count);

        // A single candidate is shown as the selected track only, with no choice to offer.
        if(candidateResult.candidates.size()<2) return;

        FlowLayout group=new FlowLayout(context);
        group.setSpacing(dp(7),dp(7));

        for(int i=0;i<candidateResult.candidates.size();i++)
        {
            // Copied so the lambda captures a fixed value for this chip.
            int index=i;

            TextView chip=createChip(context.getString(ResourceIds2.trackOptionFormat,
                formatTime(candidateResult.candidates.get(i)),
                UnitUtils.formatDistance(candidateResult.candidates.get(i).length/1000D)));

            chip.setOnClickListener(v->selectAlternative(index));
            styleChip(chip,i==selectedIndex);

            group.addView(chip);
        }

        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        params.topMargin=dp(8);
        alternativesLayout.addView(group,params);
    }

    public final TextView createHint(String text)
    {
        TextView hint=createText(text,false,15,UiFactory.getTextSecondaryColor());
        hint.setPadding(dp(4),0,dp(4),0);
        return hint;
    }

    public interface NoteLoader
    {
        void fetchNotes(PointTagLookup.GpxPointBuilder query,Consumer<List<SurveyRecord>> cb);
    }

    /**
     * Uses name, then ref; otherwise a generic label by highway type. Example: highway=cycleway
     * with neither name nor ref gives the path label inside unnamedWayFormat, and an unknown type
     * falls back to the road label.
     */
    public final String buildTitle()
    {
        String name=tags.get("name");
        if(name==null||name.isEmpty()) name=tags.get("ref");
        if(name!=null&&!name.isEmpty()) return name;

        String key=tags.get("highway");
        int nameId="track".equals(key)?
                ResourceIds2.wayTypeTrack:
                "path".equals(key)||
                        "bridleway".equals(key)||
                        "footway".equals(key)||
                        "cycleway".equals(key)?
                        ResourceIds2.wayTypePath:
                        ResourceIds2.wayTypeRoad;

        return context.getString(ResourceIds2.unnamedWayFormat,
                context.getString(nameId));
    }

    /**
     * Does not redraw the list; the new loader is used from the next missing-track tap.
     */
    public void setTrackLoader(TrackLoader loader)
    {
        trackLoader=loader;
    }

    /**
     * Unsent records read as pending. Sent ones carry a date from endTime, or from rideId when
     * endTime is not positive; the format depends on track points, then whether it is a note, then
     * whether the note has a recording.
     */
    public final String describeTrack(SurveyRecord t)
    {
        String description=context.getString(ResourceIds2.labelValueFormat,
            TrackAttributes.getLabel(context,t.kind),
            TrackAttributes.getTagLabel(context,t.kind,t.issue));
        if(!"sent".equals(t.status)) return context.getString(ResourceIds2.notePendingFormat,description);
        long time=t.endTime>0?t.endTime:t.rideId;
        String date=DateUtils.formatDateTime(context,time,DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_ABBREV_MONTH);

        if(t.hasPoints()) return context.getString(ResourceIds2.noteSentWithTrackFormat,description,date);
        if(t.isNote()) return t.hasRecording?
            context.getString(ResourceIds2.noteWithRecordingFormat,description):
            context.getString(ResourceIds2.noteSentFormat,description,date);
        return context.getString(ResourceIds2.recordSentFormat,description,date);
    }

    public final void updateSentNotes()
    {
        if(sentLayout==null) return;

        sentLayout.removeAllViews();

        if(notes.isEmpty())
        {
            sentLayout.setVisibility(View.GONE);
            return;
        }

        sentLayout.setVisibility(View.VISIBLE);

        TextView title=UiFactory.createLabel(context,context.getString(ResourceIds2.sentNotesTitle));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin=dp(12);
        sentLayout.addView(title,params);

        boolean repeatedAllowed=false;

        for(SurveyRecord record:notes)
        {
            TextView item=createText(describeTrack(record),false,
                15,UiFactory.getTextPrimaryColor());

            LinearLayout.LayoutParams itemParams=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.topMargin=dp(4);
            sentLayout.addView(item,itemParams);

            // The extra hint appears once if any sent record is not a note.
            repeatedAllowed|="sent".equals(record.status)&&
                    !record.isNote();
        }

        if(repeatedAllowed)
        {
            TextView hint=createText(context.getString(ResourceIds2.sentNotesHint),
                false, 15, UiFactory.getTextSecondaryColor());
            LinearLayout.LayoutParams hintParams=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            hintParams.topMargin=dp(6);
            sentLayout.addView(hint,hintParams);
        }
    }

    public void loadSentNotes(NoteLoader loader)
    {
        if(loader==null||trackInfo==null) return;

        // A null list from the loader is treated as no notes.
        loader.fetchNotes(trackInfo,sent->
        {
            notes=sent==null?new ArrayList<>():sent;
            updateSentNotes();
        });
    }

    @Override
    public void reset()
    {
        // Only notesByKey is cleared, since its chips are rebuilt. Selections, saved ids and
        // candidate results stay, and the new sections restyle from them.
        container.removeAllViews();
        notesByKey.clear();
        buildLayout();
    }

    public View getView()
    {
        return container;
    }
}
