-- Заглушка БД провайдеров QIWI Кассира (providers.db)
CREATE TABLE providers (providerID INTEGER PRIMARY KEY, longName TEXT);
INSERT INTO providers VALUES (1, 'МТС');
INSERT INTO providers VALUES (2, 'Билайн');
INSERT INTO providers VALUES (3, 'Ростелеком, домашний интернет');
