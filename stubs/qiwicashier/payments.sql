-- Заглушка БД переводов QIWI Кассира (payments.db): несколько переводов одного терминала
CREATE TABLE payments (transactionNumber INTEGER PRIMARY KEY, terminalID INTEGER, providerID INTEGER, amount REAL, status TEXT);
INSERT INTO payments VALUES (1, 10254678, 1, 100.0, 'complete');
INSERT INTO payments VALUES (2, 10254678, 2, 250.5, 'complete');
INSERT INTO payments VALUES (3, 10254678, 3, 500.0, 'deferred');
INSERT INTO payments VALUES (4, 10254678, 1, 50.0, 'complete');
