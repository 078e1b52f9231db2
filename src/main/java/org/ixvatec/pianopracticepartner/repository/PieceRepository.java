/*
 * Holds the parsed pieces and answers queries over them: lookup by id, demo filters, and grouping
 * into lists and grades. It also keeps a recently played history of up to three piece names in
 * shared preferences, stored as one pipe-delimited string; piecePlayed writes it and
 * getRecentlyPlayed reads it back and matches the names against the pieces. Pipes are stripped
 * from names before storing and comparing, so a name cannot split into two entries.
 */
package org.ixvatec.pianopracticepartner.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.ixvatec.pianopracticepartner.PracticePartnerApplication;
import org.ixvatec.pianopracticepartner.model.Grade;
import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.model.PieceList;

public class PieceRepository {

    private static final String TAG = PieceRepository.class.getSimpleName();

    private List<Piece> mPieces;
    private static PieceRepository sCurrent;

    /**
     * The list is kept by reference; through getCurrent it is the same list the parser cached.
     */
    public PieceRepository(List<Piece> pieces) {
        mPieces = pieces;
    }

    public static PieceRepository getCurrent() {
        if (sCurrent == null) {
            sCurrent = new PieceRepository(JSONParser.getCurrent().getPieces());
        }
        return sCurrent;
    }

    /**
     * Puts the delimiter only between items, with none trailing: [a, b, c] with "|" gives "a|b|c",
     * and an empty collection gives "".
     */
    static String join(Collection<?> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (!iter.hasNext()) {
                break;
            }
            builder.append(delimiter);
        }
        return builder.toString();
    }

    /**
     * Any failure is logged and turned into an empty list, so callers never see an exception from
     * here.
     */
    public List<Piece> getRecentlyPlayed() {

        try {
            return getPiecesWithNamesIgnoringPipes(getRecentlyPlayedNames());
        } catch (Exception e) {
            Log.e(TAG, "Error getting pieces from recently played names, returning no pieces", e);
        }

        return new ArrayList<>();
    }

    /**
     * An unset preference reads as "", which split turns into a one-element list holding "" rather
     * than an empty list. The pipe is escaped because split takes a regular expression.
     */
    private List<String> getRecentlyPlayedNames() {
        try {
            SharedPreferences sharedPref = PracticePartnerApplication.sContext
                    .getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE);

            String names = sharedPref.getString("RecentlyPlayed", "");

            List<String> nameList = new ArrayList<>();
            for (String name: names.split("\\|")) {
                nameList.add(name);
            }

            return nameList;

        } catch (Exception e) {
            Log.e(TAG, "Error getting recently played piece names, returning empty list", e);
        }

        return new ArrayList<>();
    }

    /**
     * Output follows the order of the names, most recent first. A piece is added at most once even
     * if several names match it, but every piece whose cleaned name matches is added, so two
     * pieces with the same name both appear.
     */
    private List<Piece> getPiecesWithNamesIgnoringPipes(List<String> nameList) {

        List<Piece> piecesWithName = new ArrayList<>();

        for (String pieceName: nameList) {
            String cleanedName = pieceName.replace("|", "");
            for (Piece piece: mPieces) {
                if (piecesWithName.contains(piece)) {
                    continue;
                }
                if (piece.getName().replace("|", "").equals(cleanedName)) {
                    piecesWithName.add(piece);
                }
            }
        }

        return piecesWithName;
    }

    /**
     * Returns the first piece with an equal id, or null when none match.
     */
    public Piece getPieceWithId(String pieceId) {
        for (Piece piece: mPieces) {
            if (piece.getPieceId().equals(pieceId)) {
                return piece;
            }
        }
        return null;
    }

    /**
     * A null group name gives an empty list; the name is compared with each piece's grade string.
     */
    public List<Piece> getDemoPiecesInGroupName(String groupName) {

        List<Piece> demoPieces = new ArrayList<>();

        if (groupName == null) {
            return demoPieces;
        }

        for (Piece piece: mPieces) {
            if (piece.getGrade().equals(groupName) && piece.isDemo()) {
                demoPieces.add(piece);
            }
        }

        return demoPieces;
    }

    /**
     * Groups pieces by list name, keeping lists in order of first appearance and pieces in input
     * order. Each lookup scans the lists built so far, so the cost grows with pieces times lists.
     */
    public List<PieceList> getListsForPieces(List<Piece> pieces) {
        List<PieceList> lists = new ArrayList<>();

        for (Piece piece: pieces) {
            PieceList currentList = null;
            for (PieceList list: lists) {
                if (list.getName().equals(piece.getList())) {
                    currentList = list;
                    break;
                }
            }
            if (currentList == null) {
                currentList = new PieceList();
                currentList.setName(piece.getList());
                lists.add(currentList);
            }
            currentList.getPieces().add(piece);
        }

        return lists;
    }

    /**
     * Same grouping as getListsForPieces, but a non-null syllabus keeps only pieces whose syllabus
     * equals it; a null syllabus keeps every piece.
     */
    public List<PieceList> getListsForPiecesBySyllabus(List<Piece> pieces, String syllabus) {
        List<PieceList> lists = new ArrayList<>();

        for (Piece piece: pieces) {
            if (syllabus != null && !syllabus.equals(piece.getSyllabus())) {
                continue;
            }
            PieceList currentList = null;
            for (PieceList list: lists) {
                if (list.getName().equals(piece.getList())) {
                    currentList = list;
                    break;
                }
            }
            if (currentList == null) {
                currentList = new PieceList();
                currentList.setName(piece.getList());
                lists.add(currentList);
            }
            currentList.getPieces().add(piece);
        }

        return lists;
    }

    /**
     * Same first-seen grouping keyed by grade name, adding each piece through addPiece.
     */
    public List<Grade> getGradesForPieces(List<Piece> pieces) {
        List<Grade> grades = new ArrayList<>();

        for (Piece piece: pieces) {
            Grade currentGrade = null;
            for (Grade grade: grades) {
                if (grade.getName().equals(piece.getGrade())) {
                    currentGrade = grade;
                    break;
                }
            }
            if (currentGrade == null) {
                currentGrade = new Grade();
                currentGrade.setName(piece.getGrade());
                grades.add(currentGrade);
            }
            currentGrade.addPiece(piece);
        }

        return grades;
    }

    public List<Piece> getAllDemoPieces() {

        List<Piece> demoPieces = new ArrayList<>();

        for (Piece piece: mPieces) {
            if (!piece.isDemo()) {
                continue;
            }
            demoPieces.add(piece);
        }

        return demoPieces;
    }

    /**
     * Moves the played name to the front and trims the history to three: with "A|B|C" stored,
     * playing B gives "B|A|C" and playing D gives "D|A|B". If anything fails the string stays "",
     * so the stored history is wiped. commit writes synchronously on the calling thread.
     */
    public void piecePlayed(Piece piece) {

        String pieceNameList = "";
        try {
            List<String> recentPieceNames = getRecentlyPlayedNames();
            // remove(Object) drops only the first equal entry, which is enough because each name
            // is stored once.
            recentPieceNames.remove(piece.getName().replace("|", ""));
            recentPieceNames.add(0, piece.getName().replace("|", ""));
            while (recentPieceNames.size() > 3) {
                recentPieceNames.remove(recentPieceNames.size() - 1);
            }

            pieceNameList = join(recentPieceNames, "|");
        } catch (Exception e) {
            Log.e(TAG, "Error working with recently played tracks, wiping stored value", e);
        }

        PracticePartnerApplication.sContext
                .getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("RecentlyPlayed", pieceNameList )
                .commit();
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<Piece> getAll() {
        return mPieces;
    }
}
