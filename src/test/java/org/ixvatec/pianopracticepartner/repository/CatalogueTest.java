/*
 * Tests the catalogue read by JSONParser and the repositories built on it. It covers the counts of
 * groups, products and pieces, how products gather the pieces of their sub-products, IAP ids,
 * locale fallback of texts, and ownership through demo pieces or bought products. It also covers
 * which owned products still lack files, grouping by grade, list and syllabus, and the recently
 * played list. Every expected count, name and order comes from the catalogue data the test
 * application loads, so changing that data changes these assertions.
 */
package org.ixvatec.pianopracticepartner.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.ixvatec.pianopracticepartner.AppHarness;
import org.ixvatec.pianopracticepartner.model.BaseProduct;
import org.ixvatec.pianopracticepartner.model.Grade;
import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.model.PieceList;
import org.ixvatec.pianopracticepartner.model.Product;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CatalogueTest extends AppHarness {

    /**
     * A linear search by short product id that returns null for an unknown id, so a misspelt id
     * fails later with a NullPointerException rather than here.
     */
    private static Product product(String productId) {
        for (Product product : ProductRepository.getCurrent().getAll()) {
            if (product.getProductId().equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private static List<String> ids(List<Piece> pieces) {
        List<String> ids = new ArrayList<>();
        for (Piece piece : pieces) {
            ids.add(piece.getPieceId());
        }
        return ids;
    }

    @Test
    public void parserBuildsGroupsProductsAndPiecesWithTheirLinks() {
        JSONParser parser = JSONParser.getCurrent();
        assertEquals(3, parser.getProductGroups().size());
        assertEquals(4, parser.getProducts().size());
        assertEquals(6, parser.getPieces().size());


        // The pieces of 2021allgrades include those of its sub-products, and the assertion fixes
        // both which pieces appear and their order.
        assertEquals(Arrays.asList("2021allegretto", "2021bourree", "2021sonatina"),
                ids(product("2021allgrades").getAllPiecesForSubProductsToo()));
        // IAP ids prefix the package name to the short id, for products and for pieces alike;
        // minuet has no IAP id, so getIapId can return null and callers must allow for it.
        assertEquals("org.ixvatec.pianopracticepartner.2021allgrades", product("2021allgrades").getIapId());
        assertEquals("org.ixvatec.pianopracticepartner.2019lullaby", piece("2019lullaby").getIapId());
        assertNull(piece("minuet").getIapId());
        assertTrue(piece("minuet").hasQuantized() && piece("minuet").getCount());
        assertFalse(piece("ode").hasQuantized() || piece("ode").getCount());
        // Only 2021grade1 is listed, although 2021allgrades also delivers allegretto through its
        // sub-product, so getExclusive does not include products that hold the piece indirectly.
        assertEquals(Arrays.asList(product("2021grade1")), piece("2021allegretto").getExclusive());
    }

    @Test
    public void textsFollowTheLocaleWithEnglishWhereItHasNone() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            // A new parser is used so that its texts are read under the locale just set.
            List<Piece> pieces = new JSONParser().getPieces();
            assertEquals("G大调小步舞曲", pieces.get(0).getName());
            // Ode has no Chinese name, so its name and its grade fall back to English.
            assertEquals("Ode to Joy", pieces.get(1).getName());
            assertEquals("Grade 1", pieces.get(1).getGrade());
        } finally {
            // Restoring the default locale keeps the change from leaking into later tests in the
            // same JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void ownershipComesFromDemoPiecesPurchasesAndTheProductsHoldingAPiece() {
        BaseProductRepository repository = BaseProductRepository.getCurrent();
        // minuet is owned with nothing bought, as a demo piece (see getDemoPiecesInGroupName
        // below).
        assertTrue(piece("minuet").getOwnedByUser());
        assertFalse(piece("2021allegretto").getOwnedByUser());
        assertTrue(repository.availableForPurchase(product("2021allgrades")));

        // Buying grade1 makes allegretto owned but not sonatina. The bundle 2021allgrades that
        // contains grade1 is then withdrawn from sale, and so is the grade1 piece bourree, while
        // grade2 stays on sale.
        product("2021grade1").setPurchased(true);
        assertTrue(piece("2021allegretto").getOwnedByUser());
        assertFalse(piece("2021sonatina").getOwnedByUser());
        assertFalse(repository.availableForPurchase(product("2021allgrades")));
        assertFalse(repository.availableForPurchase(piece("2021bourree")));
        assertTrue(repository.availableForPurchase(product("2021grade2")));
    }

    @Test
    public void ownedProductsWithMissingFilesUntilTheirPartsAreThere() throws Exception {
        BaseProductRepository repository = BaseProductRepository.getCurrent();
        product("2021grade1").setPurchased(true);
        // With grade1 bought and no files written, the list holds grade1 and nothing else.
        assertEquals(Arrays.<BaseProduct>asList(product("2021grade1")), repository.getOwnedWithMissingFiles());
        // One part per piece is written; the product stays listed until both of its pieces,
        // allegretto and bourree, have their parts.
        writeParts(piece("2021allegretto"), 1);
        assertTrue(repository.getOwnedWithMissingFiles().contains(product("2021grade1")));
        writeParts(piece("2021bourree"), 1);
        assertTrue(repository.getOwnedWithMissingFiles().isEmpty());
        // sonatina belongs to the unbought grade2 and still reports missing pieces, so
        // hasMissingPieces does not depend on ownership.
        assertTrue(piece("2021sonatina").hasMissingPieces());
    }

    @Test
    public void piecesGroupByGradeListAndSyllabus() {
        PieceRepository repository = PieceRepository.getCurrent();
        // Only demo pieces of the named grade come back, in catalogue order; Grade 2 has pieces,
        // but none of them are demo pieces.
        assertEquals(Arrays.asList("minuet", "ode"), ids(repository.getDemoPiecesInGroupName("Grade 1")));
        assertTrue(repository.getDemoPiecesInGroupName("Grade 2").isEmpty());

        List<Grade> grades = repository.getGradesForPieces(repository.getAll());
        assertEquals(2, grades.size());
        assertEquals("Grade 2", grades.get(1).getName());

        List<PieceList> lists = repository.getListsForPiecesBySyllabus(repository.getAll(), "2021 & 2022");
        assertEquals(2, lists.size());
        assertEquals("A", lists.get(0).getName());
        assertEquals(Arrays.asList("2021allegretto", "2021sonatina"), ids(lists.get(0).getPieces()));
        // Without the syllabus filter the same pieces give three lists, one more than the 2021 &
        // 2022 syllabus alone.
        assertEquals(3, repository.getListsForPieces(repository.getAll()).size());
    }

    @Test
    public void recentlyPlayedKeepsTheLastThreeNewestFirst() {
        PieceRepository repository = PieceRepository.getCurrent();
        // Newest first, the plays are bourree, ode, allegretto, ode, minuet; the three newest,
        // bourree, ode and allegretto, must be what remains.
        for (String pieceId : new String[]{"minuet", "ode", "2021allegretto", "ode", "2021bourree"}) {
            repository.piecePlayed(piece(pieceId));
        }
        assertEquals(Arrays.asList("2021bourree", "ode", "2021allegretto"), ids(repository.getRecentlyPlayed()));
    }
}
